/*
 * Robolectric tests in native graphics mode. The three scrim-inset layouts are drawn into a
 * 100x200 bitmap, with and without insets, to check that their red foreground covers only the
 * inset strips. The last test checks that a ScrollingTextView still reports focus after it loses
 * window focus and has its focus cleared.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Lays the view out at exactly 100x200 and passes the insets through fitSystemWindows of its
     * own class. It then draws the view into a fresh ARGB bitmap, whose undrawn pixels read 0.
     */
    private Bitmap draw(View view, Rect insets) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        if (insets == null) {
            // no insets given
        } else if (view instanceof ScrimInsetsFrameLayout) {
            ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
        } else if (view instanceof ScrimInsetsLinearLayout) {
            ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
        } else {
            ((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets);
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsDrawTheirForegroundOverTheInsetsOnly() {
        // insetForeground is opaque red, the colour the strips must show.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            Bitmap none = draw(layout, null);
            // Without insets nothing is drawn, so the pixel stays transparent 0.
            assertEquals(0, none.getPixel(50, 5));

            // The insets are left 5, top 10, right 6 and bottom 20. That gives strips over rows
            // 0-9 and 180-199 and over columns 0-4 and 94-99. Each check picks one pixel inside a
            // strip, and (50, 12) lies just below the top strip.
            Bitmap bitmap = draw(layout, new Rect(5, 10, 6, 20));
            String name = layout.getClass().getSimpleName();
            assertEquals(name, Color.RED, bitmap.getPixel(50, 5));      // top strip
            assertEquals(name, Color.RED, bitmap.getPixel(50, 190));    // bottom strip
            assertEquals(name, Color.RED, bitmap.getPixel(2, 100));     // left strip
            assertEquals(name, Color.RED, bitmap.getPixel(97, 100));    // right strip
            assertEquals(name, 0, bitmap.getPixel(50, 100));            // content is left alone
            assertEquals(name, 0, bitmap.getPixel(50, 12));
        }
    }

    @Test
    public void scrollingTextViewKeepsActingFocusedForItsMarquee() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // The view reports focus from the start, without having been given it.
        assertTrue(view.isFocused());
        view.onWindowFocusChanged(false);
        view.clearFocus();
        assertTrue(view.isFocused());
    }
}
