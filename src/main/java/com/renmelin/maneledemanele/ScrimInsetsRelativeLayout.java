/*
 * RelativeLayout that paints a scrim drawable over the system-window insets around its content. It
 * takes the drawable from the ScrimInsetsFrameLayout styleable. fitSystemWindows keeps the insets
 * and turns drawing on only when a drawable exists, and draw then covers the top, bottom, left and
 * right strips above the children. The drawable's callback is set while the view is attached to a
 * window and cleared on detach.
 */
package com.renmelin.maneledemanele;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{

    /**
     * Single rectangle reused for the four strips on every draw, so drawing allocates nothing.
     */
    private Rect tempBounds = new Rect();
    private Rect insets;
    private Drawable scrimDrawable;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // getDrawable(0) is the first attribute of that styleable; the TypedArray is recycled
        // right after reading it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
        {
            return;
        }

        scrimDrawable = a.getDrawable(0);

        a.recycle();
        // Drawing is off until fitSystemWindows provides insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The scrim is drawn after the children, so it appears above them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null)
        {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Example: a 1080x1920 view with insets top 72, left 0, right 120 and bottom 0 gives a
            // top strip (0,0,1080,72) and a right strip (960,72,1080,1920).
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Copied, so later changes to the argument leave the stored insets unchanged.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children do not see them.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (scrimDrawable != null)
        {
            // With the callback set, the drawable can request redraws of this view until the
            // callback is cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }

}
