package net.lanmevel.icommons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import app.ui.drawable.CornerClipDrawable;
import ua.com.telbevio.R;

/**
 * Like a normal LinearLayout, but rounds the backgrounds of
 * its first and last children with a set radius. A general
 * version of RoundedListView.
 */
public class RoundedLinearLayout extends LinearLayout {
    /**
     * Corner radius in pixels, from the attribute or a 16dp default.
     */
    public final int cornerRadius;

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // read round radius attr from xml, if set:
        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.RoundedListView, 0, 0);

        // Index 0 is the first entry of the RoundedListView styleable; the default applies when it
        // is unset.
        cornerRadius = a.getDimensionPixelSize(
            0, computeDefaultRadius(context));
        a.recycle();
    }

    public RoundedLinearLayout(Context context) {
        super(context);
        cornerRadius = computeDefaultRadius(context);
    }

    public final int computeDefaultRadius(Context c) {
        // 16dp
        float size = 16.0f;
        // Adding 0.5 rounds to nearest: 16dp at density 1.5 gives 24 pixels.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            size, c.getResources().getDisplayMetrics()) + 0.5f);
    }

    @Override public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int i = getChildCount();

        // Empty layouts skip the lookups so getChildAt(i - 1) never gets -1.
        if(i != 0) { // not empty
            // A single child is both first and last, so all its corners are rounded.
            boolean top = child == getChildAt(0);
            boolean bottom = child == getChildAt(i - 1);
            
            // is child first or last in this orientation?
            if(top || bottom) {
                Drawable d = child.getBackground();
                
                // does the child have a background of some kind,
                // and is that background something other than
                // already rounded?
                if(d != null && !(d instanceof CornerClipDrawable)) {
                    CornerClipDrawable.Orientation o = getOrientation() == VERTICAL
                        ? CornerClipDrawable.Orientation.VERTICAL : CornerClipDrawable.Orientation.HORIZONTAL;
                    CornerClipDrawable dx = new CornerClipDrawable(
                        d, cornerRadius, top, bottom, o);
                
                    // Setting a background can reset padding from the drawable, so it is saved and
                    // restored.
                    int left   = child.getPaddingLeft();
                    int paddingTop = child.getPaddingTop();
                    int right  = child.getPaddingRight();
                    int paddingBottom = child.getPaddingBottom();
                    child.setBackgroundDrawable(dx);
                    child.setPadding(left, paddingTop, right, paddingBottom);
                    d.setCallback(dx); // invalidations go through the wrapper
                }
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
