/*
 * Draws the box that stands in for a widget with no view. Each draw fills the current bounds with
 * a rounded rectangle in the accent colour and centres the tinted icon on it. Alpha reaches both
 * the paint and the icon, while the colour filter reaches only the paint.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Stands in for a widget that has no view yet: a rounded box in the accent colour with the icon
 * centred on it, tinted in the primary colour.
 */
class WidgetPlaceholderDrawable(
    context: Context,
    icon: Drawable?,
    primaryColor: Int,
    accentColor: Int
) : Drawable() {
    /**
     * Mutating first keeps the tint from spreading to other drawables that share this icon's
     * state.
     */
    private val icon: Drawable? = icon?.mutate()?.also { it.setTint(primaryColor) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor }
    private val cornerRadius = 8f * context.resources.displayMetrics.density
    /**
     * This is 24 dp in pixels, which is 72 at density 3.
     */
    private val iconSize = (24f * context.resources.displayMetrics.density).toInt()
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        icon?.let {
            // The icon shrinks to fit small bounds. For example, 72 px in a 100x50 box becomes 50
            // px, so its top is centreY minus 25.
            val size = minOf(iconSize, bounds.width(), bounds.height())
            val left = bounds.centerX() - size / 2
            val top = bounds.centerY() - size / 2
            it.setBounds(left, top, left + size, top + size)
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        icon?.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * The result is translucent because the rounded corners leave pixels uncovered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
