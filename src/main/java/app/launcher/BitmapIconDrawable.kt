/*
 * Draws a bitmap scaled to fill its bounds using smoothed, anti-aliased painting. It can also
 * switch its paint to a gray color filter. The filter is built once, lazily, and every instance
 * shares it through the companion object; setGrayscale installs or clears it and asks for a
 * redraw. The bitmap's pixel size is reported as the intrinsic size and the current bounds as the
 * minimum size.
 */
package app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

/**
 * Draws a bitmap stretched to its bounds. Alpha and external color filters are not supported.
 */
open class BitmapIconDrawable(
    val bitmap: Bitmap
) : Drawable() {

    private var colorEnabled = true
    /**
     * Subclasses can reach this paint; setGrayscale changes its color filter, which draw then
     * applies to every bitmap pixel.
     */
    protected val paint: Paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // A null source rectangle takes the whole bitmap, so a 48x48 bitmap in 96x96 bounds is
        // drawn at double size in each direction.
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun getIntrinsicHeight(): Int {
        return bitmap.height
    }

    override fun getIntrinsicWidth(): Int {
        return bitmap.width
    }

    /**
     * Follows the bounds, not the bitmap, so it is 0 until bounds are set.
     */
    override fun getMinimumHeight(): Int {
        return bounds.height()
    }

    override fun getMinimumWidth(): Int {
        return bounds.width()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    fun setGrayscale(enable: Boolean) {
        // Passing true clears the filter and false applies the shared gray one; a repeated call
        // with the same value skips the redraw.
        if (colorEnabled != enable) {
            colorEnabled = enable
            paint.colorFilter = if (enable) null else getCachedGrayFilter()
            invalidateSelf()
        }
    }

    companion object {
        private val grayFilter = lazy { buildGrayFilter() }

        private fun getCachedGrayFilter(): ColorFilter {
            return grayFilter.value
        }

        private fun buildGrayFilter(): ColorFilter {
            val grayTilt = 0f
            return if (1.0f <= grayTilt && 0.5f > grayTilt) {
                // Half-transparent white overlay.
                PorterDuffColorFilter(
                    Color.argb(127.5f.toInt(), 255, 255, 255),
                    PorterDuff.Mode.SRC_ATOP
                )
            } else {
                val targetMatrix = ColorMatrix()
                val grayscaleMatrix = ColorMatrix().apply { setSaturation(0f) }
                if (0.5f > grayTilt) {
                    // Blend colors halfway towards white before desaturating.
                    val mat = targetMatrix.array
                    mat[0] = 0.5f
                    mat[6] = 0.5f
                    mat[12] = 0.5f
                    // Row-major 4x5 matrix: indices 0, 6 and 12 scale red, green and blue, and 4,
                    // 9 and 14 add their offsets. A channel of 100 becomes 100 × 0.5 + 127.5 =
                    // 177.5, and alpha is unchanged.
                    mat[4] = 127.5f
                    mat[9] = 127.5f
                    mat[14] = 127.5f
                    // preConcat applies the lightening matrix first and the desaturation second.
                    grayscaleMatrix.preConcat(targetMatrix)
                }
                ColorMatrixColorFilter(grayscaleMatrix)
            }
        }
    }
}
