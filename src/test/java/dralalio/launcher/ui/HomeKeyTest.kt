/*
 * Starts the home activity by hand with two apps installed, opens the list of all apps, then hands
 * the running activity a new HOME intent and expects the home panel back. It then registers two
 * activity listeners that each remove themselves inside onActivityResult. One result delivered to
 * the activity must reach both listeners in the order they were added.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.content.Intent
import app.launcher.HomeActionDispatcher
import app.launcher.ItemKey
import dralalio.launcher.InstalledApps
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeKeyTest {

    @Test
    fun theHomeKeyLeavesTheListOfAllAppsForTheHomeScreen() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Atlas", "Banking")
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // windowFocusChanged(true) gives the window focus, as a launcher in front would have.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().windowFocusChanged(true)
        val root = activity.get().window.decorView
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // Waits until both installed apps are loaded before switching panels.
        assertTrue(Ui.waitFor(root) { core.shortcutManager.allItems.size == 2 })
        StartExample.touchScrollbar(root)
        assertEquals(ItemKey.ALL, core.screenController.getCurrentPanel())
        assertTrue(StartExample.labels(root).toString(), StartExample.labels(root).containsAll(listOf("atlas", "banking")))

        // The home key: Android hands the running home activity a new HOME intent.
        activity.newIntent(Intent(home))
        Ui.idle(root)
        assertEquals(ItemKey.HOME, core.screenController.getCurrentPanel())
        val labels = StartExample.labels(root)
        // A colon label shows home content, and the absence of "banking" shows the list of all
        // apps is off screen.
        assertTrue(labels.toString(), labels.any { it.contains(":") } && "banking" !in labels)

        // A result the launcher asked another app for reaches every listener, also when one of
        // them stops listening on it.
        val heard = mutableListOf<Int>()
        // Both listeners return true after removing themselves during dispatch. The result must
        // still reach the second one, so heard becomes [1, 2].
        for (n in 1..2) core.eventBus.addActivityListener(object : HomeActionDispatcher.ActivityListener {
            override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) = false
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                heard.add(n)
                core.eventBus.removeActivityListener(this)
                return true
            }
        })
        val request = Intent(Intent.ACTION_PICK)
        activity.get().startActivityForResult(request, 7)
        shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, null)
        // heard would hold only [1] if removal during dispatch skipped the second listener.
        assertEquals(listOf(1, 2), heard)
    }
}
