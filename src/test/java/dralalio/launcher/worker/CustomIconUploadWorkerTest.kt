package dralalio.launcher.worker

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.launcher.LaunchItem
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomIconUploadWorkerTest {

    @Test
    fun theUploadIconsCommandPostsTheRecordedIconsThroughWorkManagerOnlyWithAnalyticsOn() = CustomIconUploadServer().use { server ->
        val context = RuntimeEnvironment.getApplication()
        // On a device the work library's own manifest entry starts WorkManager with the app;
        // Robolectric creates no manifest providers, so the test plays that part.
        WorkManager.initialize(context, Configuration.Builder().build())
        val root = StartExample.startHome("Calculator")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        core.preferences.edit().putString(CustomIconUploadWorker.KEY_UPLOAD_URL, server.url)
            .putBoolean("dralalio.launcher.key.ANALYTICS", false).commit()
        val app = core.shortcutManager.allItems.filterIsInstance<LaunchItem>().single { it.packageKey.packageName == "test.calculator" }
        val icons = core.dataBase.iconHistory
        runBlocking(Dispatchers.IO) { icons.update(app.record, "test.iconpack", "ic_clock", null, 0, "~none~") }

        // Analytics off: WorkManager runs the upload, which fails for good, sends nothing and keeps the record.
        command(root, "/uploadicons")
        assertTrue(Ui.waitFor(root) { upload(context) == WorkInfo.State.FAILED })
        assertTrue(server.received.toString(), server.received.isEmpty())
        assertEquals(1, runBlocking(Dispatchers.IO) { icons.records.size })

        // Analytics on: the record is posted to the server and then removed.
        core.preferences.edit().putBoolean("dralalio.launcher.key.ANALYTICS", true).commit()
        command(root, "/uploadicons")
        assertTrue(Ui.waitFor(root) { upload(context) == WorkInfo.State.SUCCEEDED })
        val body = server.received.single()
        assertTrue(body, body.contains("\"iconPath\":\"test.iconpack/ic_clock\"") && body.contains("\"pkgName\":\"test.calculator\""))
        assertEquals(0, runBlocking(Dispatchers.IO) { icons.records.size })
    }

    /** The user opens the search with the round button, types the command and presses enter. */
    private fun command(root: View, text: String) {
        root.findViewById<View>(R.id.large_fab).performClick()
        Ui.idle(root, 300)
        val field = root.findViewById<EditText>(R.id.search_src_text)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The state of the upload the command queued, as WorkManager reports it. */
    private fun upload(context: android.content.Context): WorkInfo.State? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("custom_icon_upload").get().singleOrNull()?.state
}
