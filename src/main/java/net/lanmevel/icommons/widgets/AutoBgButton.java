/*
 * Wraps each drawable passed to setBackgroundDrawable in a PressedStateDrawable before handing it
 * to Button, so the wrapper, not the caller's drawable, becomes the background.
 */
package net.lanmevel.icommons.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import app.ui.drawable.PressedStateDrawable;

/**
 * A button that wraps every background drawable it is given
 * in a PressedStateDrawable.
 */
public class AutoBgButton extends Button {
    public AutoBgButton(Context context) {
        super(context);
    }

    public AutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The framework sends setBackground and an XML background through this method, including
     * during the super constructor.
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
            super.setBackgroundDrawable(new PressedStateDrawable(drawable));
    }
}
