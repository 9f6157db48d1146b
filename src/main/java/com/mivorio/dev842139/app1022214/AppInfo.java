/*
 * Resolves the app's display label from the manifest. A label given as a string resource is read
 * through getString; any other label comes from the package manager as text.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Context;

/**
 * The application's label, as the manifest gives it.
 */
class AppInfo
{
	/**
	 * 0 when the manifest gives the label as plain text rather than as a string resource.
	 */
	static int getLabelResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelResId)
	{
		if (labelResId != 0)
		{
			return context.getString(labelResId);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
