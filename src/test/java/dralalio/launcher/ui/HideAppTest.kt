/*
 * Hides an app from its long-press panel in the list of all apps. It checks that the app leaves
 * that list while the other app stays, and that the hidden-apps settings screen then lists it
 * first.
 */
package dralalio.launcher.ui

import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HideAppTest {

    @Test
    fun hideInThePanelMovesTheAppFromAllAppsToHiddenApps() {
        val root = StartExample.startHome("Banking", "Atlas")
        StartExample.touchScrollbar(root)
        assertTrue(Ui.longPress(root, "atlas"))
        Ui.click(root, "Hide")
        // Requiring both conditions tells a removed label apart from a list that is not drawn yet.
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { Ui.find(root, "atlas") == null && Ui.find(root, "banking") != null })

        // Settings ▸ ... ▸ Hidden apps lists it.
        StartExample.openSetting("key_hidden_apps")
        // Waits because the settings screen fills its list after it opens.
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { Ui.find(root, "atlas") != null })
        // The hidden app heads the screen, as its current selection.
        assertEquals(StartExample.labels(root).toString(), "atlas", StartExample.labels(root).first())
    }
}
