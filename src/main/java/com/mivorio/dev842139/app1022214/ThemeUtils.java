/*
 * Reads theme attributes for the screens: resource ids through the theme, colours through styled
 * attributes with a fallback, and a wrapper context that lays a second theme over the first. The
 * toolbar helpers pass the primary or secondary text colour attribute to the single private colour
 * reader.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from themes. A colour of -1 means the theme gives none, as the
 * screens take it.
 */
class ThemeUtils
{
	/**
	 * 0 when the theme does not set the attribute.
	 */
	static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is that of the final
		// value.
		if (!context.getTheme().resolveAttribute(attr, value, true))
		{
			return 0;
		}
		return value.resourceId;
	}

	/**
	 * The theme is laid over the context's own theme, as an action bar's theme overlay is.
	 */
	static Context createThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getToolbarTextColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The dimmer secondary text colour, which tells an icon that is off from one that is on.
	 */
	static int getToolbarIconColor(Context context, int fallbackColor)
	{
		return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	static int resolveColor(Context context, int attr)
	{
		return resolveColor(context, attr, -1);
	}

	private static int resolveColor(Context context, int attr, int fallbackColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// A colour state list gives its default colour.
		int color = a.getColor(0, fallbackColor);
		// The TypedArray is returned to its pool once the colour is read, so it must not be
		// touched afterwards.
		a.recycle();
		return color;
	}
}
