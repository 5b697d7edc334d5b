package com.renmelin.maneledemanele;

import android.content.Context;
import android.graphics.Color;

/**
 * App-wide values the station screens fall back on: the accent colour and the app's name.
 */
public final class AppUtils
{
    /**
     * Holds only static helpers; no instances.
     */
    private AppUtils()
    {
    }

    /** The accent colour of context's theme (dark grey when the theme has none). */
    public static int getAccentColor(Context context)
    {
        // Color.DKGRAY is what callers get when the theme defines no accent.
        return ThemeUtils.getAccentColor(context, Color.DKGRAY);
    }

    /**
     * The app's name, for texts that name no track ("listening to ..."). The screens pass their
     * accent colour along; the name reads the same in any colour.
     */
    public static String getAppName(Context context, int accentColor)
    {
        // accentColor is not read. loadLabel falls back to the package name when the app has no
        // label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
