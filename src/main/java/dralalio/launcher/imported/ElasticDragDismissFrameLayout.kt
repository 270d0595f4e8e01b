package dralalio.launcher.imported

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.min

/**
 * A frame that follows a vertical drag (a touch on the frame, or a nested scroll that its content
 * can not take) with elastic damping, and reports a dismiss when the drag is released past
 * dragDismissDistance; a shorter drag springs back.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    interface DragDismissListener {
        fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float)

        fun onDragDismissed()
    }

    private val listeners = mutableListOf<DragDismissListener>()
    /**
     * 112dp; at density 3 that is 336 px.
     */
    private val dragDismissDistance = 112f * resources.displayMetrics.density
    private var totalDrag = 0f
    private var lastTouchY = 0f
    private var dragDismissEnabled = true

    fun addListener(listener: DragDismissListener) {
        listeners += listener
    }

    fun removeListener(listener: DragDismissListener) {
        listeners -= listener
    }

    fun setDragDismissEnabled(enabled: Boolean) {
        dragDismissEnabled = enabled
        // Disabling springs the frame back and never dismisses.
        if (!enabled) settle(false)
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int) =
        dragDismissEnabled && axes and View.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // While dragged away from rest, scrolling back first undoes the drag.
        if ((totalDrag < 0 && dy > 0) || (totalDrag > 0 && dy < 0)) {
            drag(dy.toFloat())
            consumed[1] = dy
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        // Only the part the child could not take moves the frame.
        drag(dyUnconsumed.toFloat())
    }

    override fun onStopNestedScroll(child: View) {
        settle(true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragDismissEnabled) return super.onTouchEvent(event)
        when (event.actionMasked) {
            // Raw screen coordinates, so the frame's own translation does not skew the next delta.
            MotionEvent.ACTION_DOWN -> lastTouchY = event.rawY
            MotionEvent.ACTION_MOVE -> {
                // A finger moving down gives a negative scroll, the same sign as nested scrolling.
                drag(lastTouchY - event.rawY)
                lastTouchY = event.rawY
            }
            MotionEvent.ACTION_UP -> settle(true)
            // A cancel always springs back, never dismisses.
            MotionEvent.ACTION_CANCEL -> settle(false)
        }
        // Taking every event keeps the move and up events coming here.
        return true
    }

    /** scroll is in the scrolling direction: positive moves content up. */
    private fun drag(scroll: Float) {
        if (scroll == 0f) return
        totalDrag += scroll
        // Clamped to 0..1: at 336 px, a drag of 168 gives 0.5 and 500 gives 1.
        val rawOffset = min(1f, abs(totalDrag) / dragDismissDistance)
        // Logarithmic damping: the frame moves less the further it is dragged.
        val elasticOffset = log10(1f + rawOffset) / log10(2f)
        // A downward pull (negative totalDrag) moves the frame down: raw 0.5 at 336 px gives about
        // +197 px.
        val pixels = elasticOffset * dragDismissDistance * if (totalDrag < 0) 1f else -1f
        translationY = pixels
        // A copy, so a listener may remove itself while being told.
        for (listener in listeners.toList()) {
            // The last value is the undamped, unclamped drag.
            listener.onDrag(elasticOffset, pixels, rawOffset, -totalDrag)
        }
    }

    private fun settle(mayDismiss: Boolean) {
        // Without a drag there is nothing to settle or report.
        if (totalDrag == 0f) return
        if (mayDismiss && dragDismissEnabled && abs(totalDrag) >= dragDismissDistance) {
            // On dismiss the frame keeps its translation.
            for (listener in listeners.toList()) listener.onDragDismissed()
        } else {
            animate().translationY(0f).setDuration(200).start()
            // Listeners hear zero at once while the spring-back animation runs.
            for (listener in listeners.toList()) listener.onDrag(0f, 0f, 0f, 0f)
        }
        // Reset, so the next drag starts from rest.
        totalDrag = 0f
    }
}
