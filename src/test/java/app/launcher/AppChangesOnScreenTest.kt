/*
 * Starts a home screen with two apps and makes both of them home favorites. Through Robolectric's
 * LauncherApps shadow it then sends the package broadcasts for an install, an update and a
 * removal. After each change it waits until the lowercase labels on screen match the new set,
 * first in the all-apps list and, after the removal, on home as well. The last step edits the
 * shadow's own activity list by reflection so that an update leaves a package with no launchable
 * activity.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import com.google.common.collect.Multimap
import dralalio.launcher.InstalledApps
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLauncherApps

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppChangesOnScreenTest {

    @Test
    fun anInstalledAppShowsInTheListOfAllAppsAndARemovedOneLeavesIt() {
        val context = RuntimeEnvironment.getApplication()
        val root = StartExample.startHome("Atlas", "Banking")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // Every app is a favorite, so home shows both labels before the list of all apps is
        // opened.
        core.feed.favorites.replaceItems(core.shortcutManager.allItems)
        val shown = { StartExample.labels(root).filter { it in listOf("atlas", "banking", "banking pro", "camera plus") } }
        assertTrue(shown().toString(), Ui.waitFor(root) { shown() == listOf("atlas", "banking") })
        StartExample.touchScrollbar(root)

        // The system installs an app and tells the launcher.
        InstalledApps.install(context, "Camera Plus")
        val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
        launcherApps.notifyPackageAdded("test.camera.plus")
        assertTrue(shown().toString(), Ui.waitFor(root) { shown() == listOf("atlas", "banking", "camera plus") })

        // Banking is updated and now calls itself "Banking Pro": the row shows the new label.
        val banking = context.getSystemService(LauncherApps::class.java).getActivityList("test.banking", Process.myUserHandle()).single().activityInfo
        banking.nonLocalizedLabel = "Banking Pro"
        banking.applicationInfo.nonLocalizedLabel = "Banking Pro"
        // An update is sent as another package-added call; the new label comes from the changed
        // activity info.
        launcherApps.notifyPackageAdded("test.banking")
        assertTrue(shown().toString(), Ui.waitFor(root) { shown() == listOf("atlas", "banking pro", "camera plus") })

        // An app is removed: its row leaves the list, and the home favorites.
        launcherApps.notifyPackageRemoved("test.atlas")
        assertTrue(shown().toString(), Ui.waitFor(root) { shown() == listOf("banking pro", "camera plus") })
        core.screenController.forceShowHomeScreen()
        // Back on home, the removed app is gone from the favorites too, and camera plus never
        // joined them.
        assertTrue(shown().toString(), Ui.waitFor(root) { shown() == listOf("banking pro") })

        // Banking is updated again and no longer has an activity to open: it leaves home too.
        @Suppress("UNCHECKED_CAST")
        val listed = ShadowLauncherApps::class.java.getDeclaredField("activityList").apply { isAccessible = true }.get(null) as Multimap<UserHandle, LauncherActivityInfo>
        listed.get(Process.myUserHandle()).removeIf { it.componentName.packageName == "test.banking" }
        launcherApps.notifyPackageAdded("test.banking")
        // The test waits until shortcutManager lists no item whose helperKey is banking's package,
        // and only then compares the labels.
        assertTrue(Ui.waitFor(root) { core.shortcutManager.allItems.none { it.helperKey == "test.banking" } })
        assertEquals(emptyList<String>(), shown())
    }
}
