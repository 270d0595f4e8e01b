package dralalio.launcher.worker

import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.launcher.LaunchItem
import dralalio.launcher.StartExample
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomIconUploadWorkerTest {

    @Test
    fun recordedCustomIconsArePostedOnlyWithAnalyticsOn() = CustomIconUploadServer().use { server ->
        val context = RuntimeEnvironment.getApplication()
        StartExample.startHome("Calculator")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        core.preferences.edit().putString(CustomIconUploadWorker.KEY_UPLOAD_URL, server.url)
            .putBoolean("dralalio.launcher.key.ANALYTICS", false).commit()
        val app = core.shortcutManager.allItems.filterIsInstance<LaunchItem>().single { it.packageKey.packageName == "test.calculator" }
        val icons = core.dataBase.iconHistory
        runBlocking(Dispatchers.IO) { icons.update(app.record, "test.iconpack", "ic_clock", null, 0, "~none~") }

        // Analytics off: the upload fails for good, sends nothing and keeps the record.
        assertTrue(upload() is ListenableWorker.Result.Failure)
        assertTrue(server.received.toString(), server.received.isEmpty())
        assertEquals(1, runBlocking(Dispatchers.IO) { icons.records.size })

        // Analytics on: the record is posted to the server and then removed.
        core.preferences.edit().putBoolean("dralalio.launcher.key.ANALYTICS", true).commit()
        assertTrue(upload() is ListenableWorker.Result.Success)
        val body = server.received.single()
        assertTrue(body, body.contains("\"iconPath\":\"test.iconpack/ic_clock\"") && body.contains("\"pkgName\":\"test.calculator\""))
        assertEquals(0, runBlocking(Dispatchers.IO) { icons.records.size })
    }

    /** Runs the worker as WorkManager would run the request IconUploader queues. */
    private fun upload(): ListenableWorker.Result {
        val executor = Executors.newSingleThreadExecutor()
        val done = ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
        val foreground = ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), done, foreground)
        return runBlocking { CustomIconUploadWorker(RuntimeEnvironment.getApplication(), params).doWork() }
    }
}
