package app.launcher

import dralalio.launcher.core.LauncherCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs the searches of one search screen one at a time on the launcher's scope: starting a search
 * cancels the one still running, so only the latest query delivers results.
 */
class SearchLoader(private val launcher: LauncherCore) {
    private var job: Job? = null

    fun load(block: suspend CoroutineScope.() -> Unit) {
        // Cancelling first keeps an older, slower search from delivering after a newer one.
        // Cancellation is cooperative, so the block stops only at a suspension point.
        job?.cancel()
        job = launcher.launch(block = block)
    }
}
