/*
 * Watches drag gestures on a view to peek the status bar, and opens the notification panel on a
 * fast downward fling. A gesture is armed only when startTracking(true) is called after the first
 * ACTION_MOVE has set tracking. Moves then switch between PEEK_STATUSBAR and HIDE_STATUSBAR around
 * a trigger line that moves with the finger. ACTION_UP or ACTION_CANCEL measures the velocity,
 * resets the flags and releases the VelocityTracker.
 */
package app.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.util.LauncherUtil

class StatusBarPeekListener(
    private val launcher: LauncherCore,
    private val scrollbar: ScrollbarView
) : View.OnTouchListener {

    private val context: Context = launcher.context

    private var velocityTracker: VelocityTracker? = null

    private var minFlingVelocity: Float = 0f
    private var peekThreshold: Float = 0f
    private var peekStartY = 0f

    private var awaitingFirstMove = false
    private var statusBarHidden = false

    private var tracking = false
    private var gestureActive = false

    // Never set in this class, so touches are always passed on.
    private var consumeTouches = false

    init {
        val config = ViewConfiguration.get(context)
        minFlingVelocity = config.scaledMinimumFlingVelocity.toFloat()
        // The required fling speed is fifteen times the platform minimum; for a scaled minimum of
        // 50 px/s, that is 750 px/s.
        minFlingVelocity = config.scaledMinimumFlingVelocity.toFloat() * 15.0f
        peekThreshold = context.resources.getDimension(R.dimen.gesture_peek_status_bar_threshold)
    }

    fun startTracking(enabled: Boolean) {
        // Requires tracking, which only ACTION_MOVE sets, and no live tracker. Calls made before a
        // drag starts, or while a gesture is already armed, do nothing.
        if (velocityTracker == null && enabled && tracking) {
            velocityTracker = VelocityTracker.obtain()
            awaitingFirstMove = true
            statusBarHidden = false
            gestureActive = true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                if (consumeTouches) {
                    return true
                }
                tracking = true
                if (gestureActive) {
                    if (awaitingFirstMove) {
                        // The first move places the trigger line peekThreshold below the finger:
                        // with a threshold of 20 and a y of 100, the line becomes 120.
                        peekStartY = ev.y + peekThreshold
                        awaitingFirstMove = false
                    } else if (statusBarHidden) {
                        if (ev.y < peekStartY) {
                            launcher.eventBus.runAction(HomeAction.HIDE_STATUSBAR)
                            peekStartY = ev.y + peekThreshold
                            statusBarHidden = false
                        }
                    } else if (ev.y > peekStartY) {
                        launcher.eventBus.runAction(HomeAction.PEEK_STATUSBAR)
                        peekStartY = ev.y - peekThreshold
                        statusBarHidden = true
                    }
                }
                velocityTracker?.addMovement(ev)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                scrollbar.animateOverscroll(0.0f)
                tracking = false
                awaitingFirstMove = false
                gestureActive = false
                velocityTracker?.let { tracker ->
                    tracker.computeCurrentVelocity(1000)
                    // Velocity is in pixels per second because of computeCurrentVelocity(1000),
                    // and a positive y value means downward motion.
                    val yVelocity = tracker.getYVelocity(ev.getPointerId(ev.actionIndex))
                    if (yVelocity > minFlingVelocity) {
                        LauncherUtil.expandNotificationsPanel(context)
                    }
                    tracker.clear()
                    tracker.recycle()
                    // Clearing the field lets the next startTracking obtain a fresh tracker.
                    velocityTracker = null
                }
            }
        }
        return consumeTouches
    }
}
