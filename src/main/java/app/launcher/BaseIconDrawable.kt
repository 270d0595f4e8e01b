/*
 * Draws a filled grey circle centred in the bounds, with a radius recomputed on every bounds
 * change. The alpha and colour filter apply to that circle's paint, and subclasses draw on top of
 * it.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import dralalio.launcher.R

/**
 * A round icon drawn by code at the given resolution (its intrinsic size): a filled circle that
 * subclasses paint over.
 */
open class BaseIconDrawable(context: Context, private val resolution: Int) : Drawable() {
    protected val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorHelper.getColor(context, R.color.grey_100) }
    private var radius = 0f

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updateBounds(bounds)
    }

    /**
     * Subclasses that override this must call super, or the circle keeps its old radius.
     */
    open fun updateBounds(bounds: Rect) {
        // The circle fits the shorter side; bounds of 120×80 give a radius of 40.
        radius = Math.min(bounds.width(), bounds.height()) / 2f
    }

    fun centerX(): Float = bounds.exactCenterX()

    fun centerY(): Float = bounds.exactCenterY()

    override fun draw(canvas: Canvas) {
        canvas.drawCircle(centerX(), centerY(), radius, backgroundPaint)
    }

    override fun getIntrinsicWidth(): Int = resolution

    override fun getIntrinsicHeight(): Int = resolution

    override fun setAlpha(alpha: Int) {
        backgroundPaint.alpha = alpha
        // Redraws the drawable so the new alpha shows.
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        backgroundPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the corners outside the circle stay transparent.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
