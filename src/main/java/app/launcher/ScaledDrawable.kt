package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * Draws the wrapped drawable scaled about the centre of its bounds (a scale of 1.2 enlarges it by
 * a fifth; parts outside the bounds are cut off).
 */
class ScaledDrawable(drawable: Drawable?, private var scale: Float = 1f) : DrawableWrapper(drawable) {

    /** Takes the layout direction of the context it is shown in, so mirrored icons follow it. */
    fun attach(context: Context) {
        setLayoutDirection(context.resources.configuration.layoutDirection)
    }

    fun setScale(scale: Float) {
        this.scale = scale
        // Only the scale changes; the bounds stay, so the drawable is drawn again at the new size.
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val save = canvas.save()
        // Clipping before scaling keeps an enlarged drawable inside its bounds. Restoring to the
        // saved count undoes both the clip and the scale for whatever is drawn next.
        canvas.clipRect(b)
        canvas.scale(scale, scale, b.exactCenterX(), b.exactCenterY())
        super.draw(canvas)
        canvas.restoreToCount(save)
    }
}
