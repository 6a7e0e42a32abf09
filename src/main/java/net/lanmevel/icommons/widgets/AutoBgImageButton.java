/*
 * Wraps each drawable passed to setBackgroundDrawable or setImageDrawable in a
 * PressedStateDrawable before ImageButton stores it. As a result, both the background and the
 * displayed image are the wrapper rather than the caller's own drawable.
 */
package net.lanmevel.icommons.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import app.ui.drawable.PressedStateDrawable;

/**
 * An image button that wraps every background and image drawable
 * it is given in a PressedStateDrawable.
 */
public class AutoBgImageButton extends ImageButton {
    public AutoBgImageButton(Context context) {
        super(context);
    }

    public AutoBgImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoBgImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The framework sends setBackground and an XML background through here as well, so those are
     * wrapped too.
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
            super.setBackgroundDrawable(new PressedStateDrawable(drawable));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(new PressedStateDrawable(drawable));
    }
}
