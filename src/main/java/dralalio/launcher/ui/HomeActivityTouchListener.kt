/*
 * Feeds every touch event to a gesture detector but returns false, so the view still handles the
 * touch itself.
 */
package dralalio.launcher.ui

import android.view.MotionEvent
import android.view.View
import android.view.GestureDetector

internal class HomeActivityTouchListener(private val gestureDetector: GestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(ev)
        return false
    }
}
