/*
 * Checks that the launcher's variable sender broadcasts screen and media-player variables only
 * once a package change for org.kustom.wallpaper has been reported. Sends are counted from the
 * broadcasts Robolectric records with the SEND_VAR action, and each one must carry the same
 * EXT_NAME extra.
 */
package dralalio.launcher.util

import android.os.Process
import app.launcher.ItemKey
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KustomVariableSenderTest {

    @Test
    fun screenAndMediaVariablesAreBroadcastOnlyWhileKustomIsInstalled() {
        val app = RuntimeEnvironment.getApplication()
        val core = LauncherApplication.getOrCreateLauncherComponent(app)
        val sender = core.kustomVariableSender
        // Re-reads all recorded broadcasts on each call and keeps only those with the send action.
        fun sent() = shadowOf(app).broadcastIntents.filter { it.action == "org.kustom.action.SEND_VAR" }
        // Kustom is not installed: nothing goes out.
        sender.sendScreenVar(ItemKey.HOME)
        sender.sendMediaPlayerVar(true)
        assertTrue(sent().isEmpty())
        // Kustom changes (installed): the current screen goes out at once, then each variable sent.
        core.componentBinder.onPackageChanged("org.kustom.wallpaper", Process.myUserHandle())
        sender.sendScreenVar(ItemKey.HOME)
        sender.sendScreenVar(ItemKey.ALL)
        sender.sendScreenVar(null)
        sender.sendMediaPlayerVar(true)
        val vars = sent().map { it.getStringExtra("org.kustom.action.VAR_NAME") to it.extras!!.get("org.kustom.action.VAR_VALUE") }
        assertEquals(5, vars.size)
        // HOME maps to 0, ALL to 1 and null to -1, and the media flag stays a Boolean. drop(1)
        // skips the broadcast sent on the package change.
        assertEquals(listOf("screen" to 0, "screen" to 1, "screen" to -1, "media-player" to true), vars.drop(1))
        assertTrue(sent().all { it.getStringExtra("org.kustom.action.EXT_NAME") == "niagara-launcher" })
    }
}
