/*
 * A stroke-only oval drawable whose whole state is one anti-aliased paint; alpha and colour filter
 * change that paint and then redraw the drawable.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a round border of the given width and colour just inside its bounds.
 */
class BorderDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    BorderDrawable(final float borderWidth, final int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(color);
    }

    @Override
    public void draw(final Canvas canvas) {
        // A stroke is centred on its path, so insetting the bounds by half its width keeps the
        // whole ring inside: a 4px border on 48px bounds draws an oval 44px across.
        final float half = paint.getStrokeWidth() / 2f;
        rect.set(getBounds());
        rect.inset(half, half);
        canvas.drawOval(rect, paint);
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
