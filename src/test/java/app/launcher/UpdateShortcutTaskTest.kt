/*
 * Checks that a dynamic shortcut published through LauncherApps ends up as a row in the launcher's
 * shortcut table, keyed by package name and shortcut id. The launcher component is created and the
 * looper idled before the shortcut is added.
 */
package app.launcher

import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleUntil
import dralalio.launcher.onIo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateShortcutTaskTest {

    @Test
    fun aPublishedShortcutIsStoredInTheShortcutTable() {
        val context = RuntimeEnvironment.getApplication()
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        ShadowLooper.idleMainLooper()
        val shortcut = ShortcutInfo.Builder(context, "compose").setShortLabel("Compose")
            .setIntent(Intent(Intent.ACTION_VIEW)).build()
        // The system tells the launcher; the change batch is delivered after a second.
        shadowOf(context.getSystemService(LauncherApps::class.java)).addDynamicShortcut(shortcut)
        // The looper's clock is moved on two seconds, past the one-second delay before the change
        // batch is delivered.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The table is read through onIo and reduced to package and id pairs, so the check ignores
        // all other columns.
        val stored = { onIo { core.dataBase.shortcutTable().getAll().map { it.packageName to it.shortcutId } } }
        assertTrue(stored().toString(), idleUntil { (context.packageName to "compose") in stored() })
    }
}
