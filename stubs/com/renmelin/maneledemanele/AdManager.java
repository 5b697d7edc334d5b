package com.renmelin.maneledemanele;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: there is no ad network, so the screen's
 * ad area is emptied and hidden, and nothing is loaded.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    /** Shows the content ad in layout: with no ad network the area stays empty and hidden. */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Lets the next loadContentAd start afresh; the stand-in keeps no ad to drop. */
    public static void reset()
    {
    }
}
