package dralalio.launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper (and lets the IO threads work) until the condition holds or 10 s pass. */
fun idleUntil(condition: () -> Boolean): Boolean {
    // The deadline is wall-clock time, since the looper's clock is paused and only moves when
    // idled. Polls run every 50 ms.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (condition()) return true
        Thread.sleep(50)
    }
    // On time-out the condition is not checked a last time, unlike Ui.waitFor.
    return false
}

/** Room refuses the main thread: runs the block on the IO dispatcher and waits for it. */
fun <T> onIo(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
