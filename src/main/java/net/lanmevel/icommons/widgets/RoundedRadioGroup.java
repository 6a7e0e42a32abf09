/*
 * A RadioGroup that rounds the outer corners of its end children by wrapping the background of the
 * first and last child in a CornerClipDrawable. The radius comes from the first attribute of the
 * RoundedListView styleable, or 16dp when it is not given. Wrapping happens lazily inside
 * drawChild, and each background is wrapped only once. The group's orientation decides which edges
 * of those children count as the ends.
 */
package net.lanmevel.icommons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import app.ui.drawable.CornerClipDrawable;
import ua.com.telbevio.R;


public class RoundedRadioGroup extends RadioGroup {
    /**
     * Corner radius in pixels. It is fixed at construction and passed to every CornerClipDrawable
     * this group creates.
     */
    public final int cornerRadius;

    public RoundedRadioGroup(Context context) {
        super(context);
        cornerRadius = getDefaultRadius(context);
    }

    public RoundedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedListView, 0, 0);
        // Index 0 is the first entry of R.styleable.RoundedListView; when the attribute is absent the
        // 16dp default is used.
        cornerRadius = a.getDimensionPixelSize(0, getDefaultRadius(context));
        a.recycle();
    }

    public final int getDefaultRadius(Context context) {
        // Converts 16dp to pixels and rounds to the nearest pixel. For example, at density 2.0 the
        // value is 32.0 + 0.5, which truncates to 32; at density 1.5 it is 24.5, which truncates
        // to 24.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources()
                .getDisplayMetrics()) + 0.5f);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final int N = getChildCount();
        if (N == 0)
            return super.drawChild(canvas, child, drawingTime);

        // With a single child, both flags are true, so that child gets both ends rounded.
        final boolean isFirstOrintermediate = (child == getChildAt(0));
        final boolean isLastOrintermediate = (child == getChildAt(N - 1));

        if (isFirstOrintermediate || isLastOrintermediate) {
            Drawable background = child.getBackground();
            // Skipping backgrounds that are already CornerClipDrawable stops the group from
            // wrapping again on every frame. A child with no background is drawn as is.
            if (background != null && !(background instanceof CornerClipDrawable)) {
                CornerClipDrawable.Orientation orientation = getOrientation() == LinearLayout.VERTICAL
                    ? CornerClipDrawable.Orientation.VERTICAL
                    : CornerClipDrawable.Orientation.HORIZONTAL;
                CornerClipDrawable rounded =
                        new CornerClipDrawable(background, cornerRadius, isFirstOrintermediate, isLastOrintermediate, orientation);
                child.setBackgroundDrawable(rounded);
                // This runs after setBackgroundDrawable, which clears the old background's
                // callback. Setting it here sends the inner drawable's invalidations to the
                // wrapper.
                background.setCallback(rounded);
            }
        }

        return super.drawChild(canvas, child, drawingTime);
    }
}
