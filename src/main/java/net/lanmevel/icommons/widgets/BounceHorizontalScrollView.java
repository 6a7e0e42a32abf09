/*
 * Replaces the stock overscroll clamping so horizontal content may be pulled past either edge by
 * overscrollLimit pixels, while vertical overscroll keeps the platform's maxOverscrollY.
 * setOverScrollMode stores the requested mode in bounceMode and turns the platform effect off.
 * overScrollBy then combines bounceMode with whether each axis has more content than view to pick
 * its limits, clamps the new position and reports it to onOverScrolled.
 */
package net.lanmevel.icommons.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that lets content overscroll horizontally by a
 * fixed 160dp, following its own over-scroll mode.
 */
public class BounceHorizontalScrollView extends HorizontalScrollView {

    /**
     * Pixels the view may move past either horizontal edge; set by computeOverscrollLimit in every
     * constructor.
     */
    public int overscrollLimit;
    /**
     * Read only by overScrollBy; the platform's own mode is pinned to never by setOverScrollMode.
     */
    @SuppressLint("InlinedApi")
    public int bounceMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS;

    public final void computeOverscrollLimit(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 80 * 2 dp at the display density, truncated: density 2.0 gives 320 pixels, and density
        // 1.33 gives 212.8, cut to 212.
        overscrollLimit = (int) (80 * 2 * metrics.density);
    }

    public BounceHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        computeOverscrollLimit(context);

    }

    public BounceHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeOverscrollLimit(context);
    }

    public BounceHorizontalScrollView(Context context) {
        super(context);
        computeOverscrollLimit(context);
    }

    @Override
    @TargetApi(9)
    // Horizontal overscroll uses overscrollLimit, vertical uses maxOverscrollY.
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverscrollX, int maxOverscrollY, boolean isTouchEvent) {

        // An axis scrolls when its range exceeds its visible extent, for example range 1200
        // against extent 480.
        boolean scrollHorizontal = computeHorizontalScrollRange() > computeHorizontalScrollExtent();
        boolean scrollVertical = computeVerticalScrollRange() > computeVerticalScrollExtent();
        boolean canOverscrollHorizontal = bounceMode == View.OVER_SCROLL_ALWAYS
                || (bounceMode == (View.OVER_SCROLL_IF_CONTENT_SCROLLS) && scrollHorizontal);

        boolean canOverscrollVertical = bounceMode == View.OVER_SCROLL_ALWAYS
                || (bounceMode == (View.OVER_SCROLL_IF_CONTENT_SCROLLS) && scrollVertical);

        int newScrollX = scrollX + deltaX;
        // The limit is symmetric: right is how far past scrollRangeX the view may go, and left is
        // how far below zero.
        int right = canOverscrollHorizontal ? overscrollLimit : 0;
        int left = -right;
        int newScrollY = scrollY + deltaY;
        int bottom = canOverscrollVertical ? maxOverscrollY : 0;
        int top = -bottom;

        boolean clampedX = false;
        // With scrollRangeX 720 and overscrollLimit 320, a newScrollX of 1100 is cut to 1040 and
        // one of -400 is cut to -320, each setting clampedX.
        if (newScrollX > scrollRangeX + right) {
            newScrollX = scrollRangeX + right;
            clampedX = true;
        } else if (newScrollX < left) {
            newScrollX = left;
            clampedX = true;
        }

        boolean clampedY = false;
        if (newScrollY > scrollRangeY + bottom) {
            newScrollY = scrollRangeY + bottom;
            clampedY = true;
        } else if (newScrollY < top) {
            newScrollY = top;
            clampedY = true;
        }

        // onOverScrolled receives the position after clamping and is what moves the view.
        onOverScrolled(newScrollX, newScrollY, clampedX, clampedY);

        // True when either axis reached its limit on this step.
        return clampedX || clampedY;
    }

    /**
     * Keeps the platform over-scroll effect off and stores the mode
     * for use in overScrollBy.
     *
     * @param mode
     */
    @Override @TargetApi(9)
    public void setOverScrollMode(int mode) {
        // 2 is the value of OVER_SCROLL_NEVER, so the platform edge effect stays off, and the
        // requested mode only changes how overScrollBy clamps.
        super.setOverScrollMode(2);
        bounceMode = mode;
    }
}
