package dralalio.launcher.ui

import android.view.MotionEvent
import android.view.View
import common.GestureHandler

internal class HomeActivityTouchListener(private val hello: GestureHandler) : View.OnTouchListener {
    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        // Returns false so the view still receives the event after the gesture handler sees it.
        hello.handleTouch(ev)
        return false
    }
}
