/*
 * Draws an optional icon centered and scaled inside whatever bounds this drawable gets, while
 * reporting the fixed intrinsic size it was given. Alpha and colour filter are passed straight to
 * the icon.
 */
package app.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Stands in for missing artwork: [icon] drawn centered at [scale] of the given size.
 */
class PlaceholderDrawable(
    private val icon: Drawable?,
    private val width: Int,
    private val height: Int,
    private val scale: Float
) : Drawable() {

    override fun getIntrinsicWidth() = width

    override fun getIntrinsicHeight() = height

    override fun draw(canvas: Canvas) {
        // Without an icon nothing is drawn, though the drawable still takes up its bounds.
        val icon = icon ?: return
        // The icon takes scale of each bound dimension and is centred in what is left. For
        // example, bounds of 100x80 at scale 0.5 give a 50x40 icon, offset by 25 and 20.
        val w = (bounds.width() * scale).toInt()
        val h = (bounds.height() * scale).toInt()
        val left = bounds.left + (bounds.width() - w) / 2
        val top = bounds.top + (bounds.height() - h) / 2
        icon.setBounds(left, top, left + w, top + h)
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        icon?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        icon?.colorFilter = colorFilter
    }

    /**
     * Always reported as translucent, since the area around the scaled icon is left clear.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
