/*
 * Checks that apps installed in a scrambled order show in the all-apps list sorted by label, read
 * in lowercase after touchScrollbar is called.
 */
package app.launcher

import dralalio.launcher.StartExample
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AllAppsScreenTest {

    @Test
    fun theListOfAllAppsIsAlphabetical() {
        val apps = listOf("Notes", "Calculator", "Maps", "Camera")
        val root = StartExample.startHome(*apps.toTypedArray())
        StartExample.touchScrollbar(root)
        // Other labels on screen are filtered out, keeping only the four apps.
        val shown = StartExample.labels(root).filter { it in apps.map(String::lowercase) }
        assertEquals(listOf("calculator", "camera", "maps", "notes"), shown)
    }
}
