/*
 * Remembers the last drawable passed to setButtonDrawable. Before JELLY_BEAN_MR1 (API 17) it adds
 * that drawable's intrinsic width to the left compound padding.
 */
package net.lanmevel.icommons.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

/**
 * A subclass of CheckBox that adds the button drawable's width to
 * the left compound padding before API 17.
 */
public class CheckBox extends android.widget.CheckBox {
    public Drawable buttonDrawable;
    /**
     * Evaluated once, when the class loads.
     */
    public static final boolean legacyPadding = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getCompoundPaddingLeft() {
        // For example, super padding 8 and a drawable 32 pixels wide give 40; with no drawable
        // recorded, the super value is returned unchanged.
        if (legacyPadding) {
            int padding = super.getCompoundPaddingLeft();
            return buttonDrawable != null ? padding + buttonDrawable.getIntrinsicWidth() : padding;
        } else {
            return super.getCompoundPaddingLeft();
        }
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        super.setButtonDrawable(drawable);
        // The super constructor also calls this for a button set in XML; because the field has no
        // initializer, that value survives construction.
        buttonDrawable = drawable;
    }
}
