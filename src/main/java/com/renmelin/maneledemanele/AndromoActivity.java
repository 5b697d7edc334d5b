package com.renmelin.maneledemanele;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every station screen. It sets the screen's layout and toolbar, shows the Up button
 * that leads to the parent screen named in getParentClassNamesArray, hands the toolbar colours to
 * onToolbarSwatchReady, reports each showing of the screen with its analytics title and type,
 * and calls onDelayedAdLoad a while after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Log tag for the missing-parent warning and the screen-view lines.
     */
    private static final String TAG = "AndromoActivity";
    /** How long after onCreate onDelayedAdLoad runs, in ms. */
    private static final long AD_LOAD_DELAY = 2000L;

    /**
     * Made on the thread that builds the screen, so delayedAdLoad runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's theme belongs to a style family, such as "material": the style
     * name of the screen's theme (or else the app's) holds that word.
     */
    public static class AndromoThemeHelper
    {
        /**
         * The screen's own theme is tried first. 0 means it has none, and then the app's theme
         * counts. With no theme at all the answer is false.
         */
        public boolean isReachable(Context context, String style)
        {
            int theme = 0;
            if (context instanceof Activity)
            {
                try
                {
                    theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // A component the package manager cannot find counts as a screen without its
                    // own theme.
                    theme = 0;
                }
            }
            if (theme == 0)
                theme = context.getApplicationInfo().theme;
            // The theme != 0 test comes first because getResourceEntryName throws for id 0.
            // Locale.ROOT keeps the case folding independent of the device language.
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.ROOT).contains(style.toLowerCase(Locale.ROOT));
        }
    }

    /** Sets the screen's layout; onCreate calls it first. */
    protected abstract void setContentView();

    /**
     * False hides the action bar, and onPostCreate then skips onToolbarSwatchReady.
     */
    protected abstract boolean isToolbarEnabled();

    /** Class names of the parent screens, first found first: the Up button leads there. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the Up button leads to the parent screen. */
    protected abstract boolean isParentReachable();

    /** A detail screen's Up button returns to the screen it was opened from. */
    protected abstract boolean isDetailActivity();

    /** Whether the status bar takes the theme's dark primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Logged on every onResume, after the type.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the toolbar's colours are known; -1 stands for a colour the theme lacks. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            // A hidden bar gets no Up button. A detail screen always gets one; any other screen
            // gets one only when a parent class resolves.
            if (!isToolbarEnabled())
                bar.hide();
            else
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || (isParentReachable() && getParentClass() != null));
        }
        // setStatusBarColor exists from API 21. A theme without colorPrimaryDark (-1) leaves the
        // status bar as it is.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21 && themeColor(R.attr.colorPrimaryDark) != -1)
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        // Posted once per creation and removed in onDestroy, so it never runs on a destroyed
        // screen.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the layout is in place. The text colour is always passed as -1 here.
        if (isToolbarEnabled())
            onToolbarSwatchReady(themeColor(R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so coming back to a screen counts as a new view.
        Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Loads the screen's ads once it has settled; the screens load theirs after calling this. */
    public void onDelayedAdLoad()
    {
    }

    public void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its items with inflater. The menu
     * shows when it has a visible item, or always when showWhenEmpty is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty)
    {
        // False from the base class hides the menu even when showWhenEmpty is true.
        return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        // A detail screen starts nothing: finish() returns to the screen beneath. CLEAR_TOP with
        // SINGLE_TOP brings an existing parent forward instead of stacking a new one.
        Class<?> parent = isDetailActivity() ? null : getParentClass();
        if (parent != null)
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The screen ends even when no parent class was found.
        finish();
        return true;
    }

    /** The first screen named in getParentClassNamesArray that exists, other than this one. */
    private Class<?> getParentClass()
    {
        String[] names = getParentClassNamesArray();
        for (int i = 0; names != null && i < names.length; i++)
        {
            try
            {
                Class<?> parent = Class.forName(names[i]);
                // A name that is no Activity, or that names this very screen, is skipped, so Up
                // never restarts the screen itself.
                if (Activity.class.isAssignableFrom(parent) && parent != getClass())
                    return parent;
            }
            catch (ClassNotFoundException e)
            {
                // A missing class is only logged, and the next name is tried.
                Log.w(TAG, "no parent screen " + names[i]);
            }
        }
        return null;
    }

    private int themeColor(int attr)
    {
        TypedArray a = obtainStyledAttributes(new int[]{attr});
        try
        {
            // -1 when the theme does not define attr.
            return a.getColor(0, -1);
        }
        finally
        {
            // The array is recycled even when getColor throws.
            a.recycle();
        }
    }
}
