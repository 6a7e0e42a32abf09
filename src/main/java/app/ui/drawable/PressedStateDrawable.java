/*
 * Tracks the pressed and enabled flags from each state change. Drawing paints the wrapped content,
 * then lays a translucent black wash over it while pressed, or else a translucent white wash while
 * disabled.
 */
package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Draws the wrapped drawable, darkened while pressed and faded while disabled.
 */
public class PressedStateDrawable extends DrawableWrapper {
    private boolean pressed;
    private boolean enabled = true;

    public PressedStateDrawable(Drawable wrapped) {
        super(wrapped);
    }

    /**
     * Reporting itself as stateful lets the host view pass its state changes in, even when the
     * wrapped drawable isn't stateful.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean wasPressed = pressed;
        boolean wasEnabled = enabled;
        // Both flags are rebuilt from scratch, so an array without state_enabled counts as
        // disabled; an empty array means not pressed and disabled.
        pressed = false;
        enabled = false;
        for (int s : state) {
            pressed |= s == android.R.attr.state_pressed;
            enabled |= s == android.R.attr.state_enabled;
        }
        super.onStateChange(state);
        invalidateSelf();
        // Returns true only when one of the two flags flipped; the wrapped drawable's own result
        // is not combined in.
        return wasPressed != pressed || wasEnabled != enabled;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Pressed wins: a pressed and disabled state gets only the dark wash.
        if (pressed) {
            canvas.drawColor(Color.argb(96, 0, 0, 0));
        } else if (!enabled) {
            canvas.drawColor(Color.argb(128, 255, 255, 255));
        }
    }
}
