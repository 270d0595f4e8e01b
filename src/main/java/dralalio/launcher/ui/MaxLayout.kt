/*
 * Caps a FrameLayout's measured size at maxWidth and maxHeight limits, which come from XML or are
 * set in code. It tightens the incoming measure specs before the normal frame measurement. If that
 * measurement throws, the error is reported and measuring is redone with the original specs.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import dralalio.launcher.R
import app.launcher.ErrorReporter

@Suppress("CanBeParameter")
class MaxLayout constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Integer.MAX_VALUE means no limit; a new value set in code takes effect on the next measure
     * pass.
     */
    var maxWidth: Int = Integer.MAX_VALUE
    var maxHeight: Int = Integer.MAX_VALUE

    init {
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.MaxLayout, 0, 0).apply {
                try {
                    // A missing attribute keeps the current value as its default.
                    maxWidth = getDimensionPixelSize(R.styleable.MaxLayout_maxWidth, maxWidth)
                    maxHeight = getDimensionPixelSize(R.styleable.MaxLayout_maxHeight, maxHeight)
                } finally {
                    // Recycling in finally returns the typed array even if a read throws.
                    recycle()
                }
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @SuppressLint("DrawAllocation")
    @Suppress("DEPRECATION")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            // Whenever a spec's size exceeds the limit, whatever its mode, it becomes AT_MOST the
            // limit. For example, with maxWidth 600, an EXACTLY 900 width becomes AT_MOST 600,
            // while EXACTLY 500 passes through unchanged.
            super.onMeasure(
                    if (MeasureSpec.getSize(widthMeasureSpec) > maxWidth) MeasureSpec.makeMeasureSpec(
                            maxWidth,
                            MeasureSpec.AT_MOST
                    ) else widthMeasureSpec,
                    if (MeasureSpec.getSize(heightMeasureSpec) > maxHeight) MeasureSpec.makeMeasureSpec(
                            maxHeight,
                            MeasureSpec.AT_MOST
                    ) else heightMeasureSpec)
        } catch (e: Exception) {
            ErrorReporter.report(RuntimeException("MaxHeightException", e))

            // Measures again without the caps, so the view still gets a size after the failure.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
