package app.launcher

import android.os.Handler
import android.os.Looper

/**
 * While the home screen is shown, the event bus's frame listeners (clock, weather, usage, ...) get
 * a frame each minute, so what they show stays current; the session's start and end give the
 * first frame and onFrameEnd. HomeKeyController reports the home screen as shown with
 * setPaused(true): its onActivityPaused runs when the activity starts.
 */
class HomeStateTracker(private val eventBus: HomeActionDispatcher) {
    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    private var shown = false

    /**
     * Reposts itself every TICK_MS. Only update removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            eventBus.notifyFrame(System.currentTimeMillis())
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun start() {
        started = true
        update()
    }

    fun stop() {
        started = false
        update()
    }

    fun setPaused(paused: Boolean) {
        shown = paused
        update()
    }

    private fun update() {
        // Any pending tick is removed first, so repeated calls never stack two loops.
        handler.removeCallbacks(tick)
        // The first tick here comes one full TICK_MS after the call, not at once.
        if (started && shown) handler.postDelayed(tick, TICK_MS)
    }

    private companion object {
        const val TICK_MS = 60_000L
    }
}
