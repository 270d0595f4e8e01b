/*
 * Drives the /uploadicons search command end to end: one icon choice is recorded for the test
 * calculator, the command is typed in the all-apps search, and the queued WorkManager job is
 * watched. With the analytics preference off, the job must fail, post nothing and keep the record.
 * With it on, the job must post the record as JSON to the local CustomIconUploadServer and clear
 * it.
 */
package dralalio.launcher.worker

import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.launcher.ItemKey
import app.launcher.LaunchItem
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.CustomSearchView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomIconUploadWorkerTest {

    @Test
    fun theUploadIconsCommandPostsTheRecordedIconsThroughWorkManagerOnlyWithAnalyticsOn() = CustomIconUploadServer().use { server ->
        val context = RuntimeEnvironment.getApplication()
        val root = StartExample.startHome("Calculator")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // commit writes synchronously, so the upload URL and analytics flag are in place before
        // the command runs.
        core.preferences.edit().putString(CustomIconUploadWorker.KEY_UPLOAD_URL, server.url)
            .putBoolean("dralalio.launcher.key.ANALYTICS", false).commit()
        val app = core.shortcutManager.allItems.filterIsInstance<LaunchItem>().single { it.packageKey.packageName == "test.calculator" }
        val icons = core.dataBase.iconHistory
        // Records one icon choice, pack test.iconpack and drawable ic_clock, which the posted body
        // later shows joined as test.iconpack/ic_clock.
        runBlocking(Dispatchers.IO) { icons.update(app.record, "test.iconpack", "ic_clock", null, 0, "~none~") }

        // The user opens the search of the list of all apps with the round button.
        StartExample.touchScrollbar(root)
        root.findViewById<View>(R.id.large_fab).performClick()
        val field = root.findViewById<CustomSearchView>(R.id.toolbar_search_view)
        assertTrue(Ui.waitFor(root) { core.screenController.getCurrentPanel() == ItemKey.SEARCH && field.isShown })

        // Analytics off: WorkManager runs the upload, which fails for good, sends nothing and keeps the record.
        field.setQuery("/uploadicons", true)
        // upload() reads the work under its unique name; the wait ends once WorkManager reports it
        // FAILED.
        assertTrue(Ui.waitFor(root) { upload(context) == WorkInfo.State.FAILED })
        assertTrue(server.received.toString(), server.received.isEmpty())
        assertEquals(1, runBlocking(Dispatchers.IO) { icons.records.size })

        // Analytics on: the record is posted to the server and then removed.
        core.preferences.edit().putBoolean("dralalio.launcher.key.ANALYTICS", true).commit()
        // The same command queues the upload again under its unique name; upload() reads
        // singleOrNull, so the wait passes only while one work item is listed under it.
        field.setQuery("/uploadicons", true)
        assertTrue(Ui.waitFor(root) { upload(context) == WorkInfo.State.SUCCEEDED })
        val body = server.received.single()
        assertTrue(body, body.contains("\"iconPath\":\"test.iconpack/ic_clock\"") && body.contains("\"pkgName\":\"test.calculator\""))
        assertEquals(0, runBlocking(Dispatchers.IO) { icons.records.size })
    }

    /** The state of the upload the command queued, as WorkManager reports it. */
    private fun upload(context: android.content.Context): WorkInfo.State? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("custom_icon_upload").get().singleOrNull()?.state
}
