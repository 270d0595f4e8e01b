package app.launcher

import android.content.pm.LauncherApps
import dralalio.launcher.InstalledApps
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppChangesOnScreenTest {

    @Test
    fun anInstalledAppShowsInTheListOfAllAppsAndARemovedOneLeavesIt() {
        val context = RuntimeEnvironment.getApplication()
        val root = StartExample.startHome("Atlas", "Banking")
        StartExample.touchScrollbar(root)
        val shown = { StartExample.labels(root).filter { it in listOf("atlas", "banking", "camera plus") } }
        assertEquals(listOf("atlas", "banking"), shown())

        // The system installs an app and tells the launcher.
        InstalledApps.install(context, "Camera Plus")
        val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
        launcherApps.notifyPackageAdded("test.camera.plus")
        assertTrue(shown().toString(), Ui.waitFor(root) { shown() == listOf("atlas", "banking", "camera plus") })

        // An app is removed: its row leaves the list.
        launcherApps.notifyPackageRemoved("test.atlas")
        assertTrue(shown().toString(), Ui.waitFor(root) { shown() == listOf("banking", "camera plus") })
    }
}
