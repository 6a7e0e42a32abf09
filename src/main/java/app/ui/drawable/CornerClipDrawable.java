package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Draws the wrapped drawable with rounded corners at its first end (top or left) and/or its last
 * end (bottom or right).
 */
public class CornerClipDrawable extends DrawableWrapper implements Drawable.Callback {
    public enum Orientation { VERTICAL, HORIZONTAL }

    private final float[] radii = new float[8];
    private final Path clip = new Path();

    public CornerClipDrawable(Drawable wrapped, int radius, boolean first, boolean last, Orientation orientation) {
        super(wrapped);
        // Corner order: top-left, top-right, bottom-right, bottom-left, two radii each.
        boolean vertical = orientation == Orientation.VERTICAL;
        boolean[] rounded = vertical
                ? new boolean[] {first, first, last, last}
                : new boolean[] {first, last, last, first};
        for (int i = 0; i < 4; i++) {
            radii[2 * i] = radii[2 * i + 1] = rounded[i] ? radius : 0;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        clip.reset();
        clip.addRoundRect(new RectF(getBounds()), radii, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
