package com.renmelin.maneledemanele;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the toolbar colours that the station screens give their controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource (such as a theme) that attribute attr names in context's theme, or 0. */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context with theme themeResId laid over its own theme. */
    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, the one that reads on its background. */
    public static int getTextColor(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's accent colour, or fallback when the theme has none. */
    public static int getAccentColor(Context themed, int fallback)
    {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            a.recycle();
        }
    }
}
