/*
 * Starts the home screen with two installed apps. It checks that home shows some label containing
 * a colon, and that after the scrollbar is touched the list holds both apps' lowercased labels.
 */
package dralalio.launcher.ui

import dralalio.launcher.StartExample
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Native graphics: the framework measures app labels with it to tell visible ones.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeActivityStartTest {

    @Test
    fun homeActivityStartsAndListsTheInstalledApps() {
        val root = StartExample.startHome("Calculator", "Maps")
        val home = StartExample.labels(root)
        // The labels are read from the home panel, before the scrollbar switches to the list of
        // all apps.
        assertTrue(home.toString(), home.any { it.contains(":") })
        StartExample.touchScrollbar(root)
        val list = StartExample.labels(root)
        assertTrue(list.toString(), list.containsAll(listOf("calculator", "maps")))
    }
}
