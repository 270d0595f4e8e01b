/*
 * Extends Lottie's Content with two calls that take a parent matrix: one writes bounds into the
 * passed RectF, the other draws at a given alpha.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.airbnb.lottie.animation.content.Content;

public interface TransformDrawable extends Content {
    void getBounds(final RectF bounds, final Matrix parentMatrix, final boolean applyParents);

    void draw(final Canvas canvas, final Matrix parentMatrix, final int alpha);
}
