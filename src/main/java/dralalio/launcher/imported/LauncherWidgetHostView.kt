package dralalio.launcher.imported

import android.appwidget.AppWidgetHostView
import android.view.MotionEvent
import android.view.ViewConfiguration
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.widget.WidgetTileBinder

/**
 * Host view of one app widget on the home screen. A long press on the widget is handed to the
 * tile that holds it, so the tile's long-press menu opens as it does for other items.
 */
open class LauncherWidgetHostView(core: LauncherCore) : AppWidgetHostView(core.context) {
    private var viewHolder: WidgetTileBinder? = null
    private var longPressed = false
    /**
     * Runs once the long-press timeout passes without an up or cancel. longPressed is true only
     * when the tile's long click reported it handled the press.
     */
    private val longPress = Runnable {
        longPressed = viewHolder?.itemView?.performLongClick() == true
    }

    fun setWidgetViewHolder(holder: WidgetTileBinder) {
        viewHolder = holder
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Every new gesture starts unclaimed, so a long press from an earlier gesture
                // cannot keep taking touches from the widget.
                longPressed = false
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> removeCallbacks(longPress)
        }
        // Once the long press fired, the rest of the gesture no longer reaches the widget.
        return longPressed
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(longPress)
        }
        // After the long press, the rest of the gesture is consumed here and never reaches the
        // widget's own click handling.
        return longPressed || super.onTouchEvent(event)
    }
}
