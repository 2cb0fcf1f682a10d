package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	// The style resource that a theme attribute points at, or 0.
	public static int resolveThemeRes(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Resources.Theme getThemeFromAttr(Context context, int themeRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	// The colour of text on the toolbar.
	public static int getToolbarColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	// The theme's secondary text colour, dimmer than the toolbar's, or the given colour.
	public static int getThemeColor(Resources.Theme theme, int defaultColor)
	{
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	public static int getColorAttr(Context context, int attr)
	{
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
		int color = array.getColor(0, defaultColor);
		array.recycle();
		return color;
	}
}
