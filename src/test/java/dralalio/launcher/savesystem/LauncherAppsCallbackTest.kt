/*
 * Checks that installed apps reach both the launcher's item list and its app table, and that
 * LauncherApps package callbacks keep them in step. listed reads the shortcut manager's items by
 * package, and stored reads the database's app rows through onIo. Each change is followed by
 * idleUntil on the list before the table is compared, so the database is read only after the list
 * has caught up. Removal drops a package from the list but not from the table.
 */
package dralalio.launcher.savesystem

import android.content.pm.LauncherApps
import app.launcher.LaunchItem
import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleUntil
import dralalio.launcher.onIo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherAppsCallbackTest {

    @Test
    fun installedAppsAreReadIntoTheDatabaseAndFollowInstallAndRemoval() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Maps", "Notes")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // Both lambdas sort by package name, so the comparisons do not depend on the order in
        // which items or rows were added.
        val listed = { core.shortcutManager.allItems.map { (it as LaunchItem).componentKey.component.packageName }.sorted() }
        val stored = { onIo { core.dataBase.appDao.getAll().map { it.packageName }.sorted() } }
        assertTrue(listed().toString(), idleUntil { listed() == listOf("test.maps", "test.notes") })
        assertEquals(listOf("test.maps", "test.notes"), stored())

        // The system reports a new package.
        InstalledApps.install(context, "Camera")
        val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
        // The shadow fires the package-added callback the launcher registered, as the system would
        // for a new install.
        launcherApps.notifyPackageAdded("test.camera")
        assertTrue(listed().toString(), idleUntil { "test.camera" in listed() })
        assertEquals(listOf("test.camera", "test.maps", "test.notes"), stored())

        // A removed package leaves the lists; its row is kept (hidden).
        launcherApps.notifyPackageRemoved("test.camera")
        assertTrue(listed().toString(), idleUntil { "test.camera" !in listed() })
        assertEquals(listOf("test.camera", "test.maps", "test.notes"), stored())

        // Installed again, it comes back.
        launcherApps.notifyPackageAdded("test.camera")
        // Only the list is checked here, because the table kept the camera row through the
        // removal.
        assertTrue(listed().toString(), idleUntil { "test.camera" in listed() })
    }
}
