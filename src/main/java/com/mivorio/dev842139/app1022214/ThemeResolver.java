/*
 * Picks the theme resource a context runs with: an activity's own manifest entry is asked first,
 * and the application's theme is used for any other context or when that lookup fails.
 */
package com.mivorio.dev842139.app1022214;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds the theme a screen runs with.
 */
class ThemeResolver
{
	/**
	 * The activity's own theme from the manifest, or the application's theme when the activity
	 * sets none or the context is not an activity.
	 */
	static int resolve(Context context)
	{
		if (context instanceof Activity)
		{
			try
			{
				return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e)
			{
				// Not in the manifest: the application's theme applies.
			}
		}
		return context.getApplicationInfo().theme;
	}
}
