package app.launcher

import android.view.Choreographer

/**
 * Calls its listeners on the next display frame.
 */
class FrameScheduler : Choreographer.FrameCallback {
    private val listeners = ArrayList<FrameListener>()
    private var posted = false

    fun interface FrameListener {
        fun onFrame(frameTimeNanos: Long)
    }

    /** Runs the listener once, on the next frame. */
    fun schedule(listener: FrameListener) {
        // A listener scheduled twice before the frame still runs only once.
        if (listener !in listeners) listeners.add(listener)
        if (!posted) {
            posted = true
            // One posted callback serves all listeners. The posted flag prevents a second post.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun doFrame(frameTimeNanos: Long) {
        posted = false
        // The list is copied and cleared first, so a listener that schedules again runs on the
        // next frame, not in this loop.
        val due = ArrayList(listeners)
        listeners.clear()
        due.forEach { it.onFrame(frameTimeNanos) }
    }
}
