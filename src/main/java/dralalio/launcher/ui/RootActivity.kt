package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base of the launcher's activities: a coroutine scope on the main thread whose work is cancelled
 * when the activity is destroyed.
 */
abstract class RootActivity : AppCompatActivity(), CoroutineScope {
    /**
     * With a SupervisorJob, one failing child coroutine cancels neither its siblings nor the
     * scope.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        super.onDestroy()
        // Cancels all launched work. Coroutines launched after this are cancelled at once.
        job.cancel()
    }
}
