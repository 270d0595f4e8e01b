/*
 * Checks that the home screen's scrollbar splits a long app list into one alphabet section per
 * letter, and that a touch near the scrollbar's bottom end scrolls the list to the last letter.
 * Fifty-two apps, two per letter, make the list longer than the screen. Sections are read from the
 * screen controller's listeners, and each points at a child position that must be an app whose
 * sort name starts with the section title.
 */
package dralalio.launcher.scrollbar

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.launcher.AbstractAppItem
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Scrollbar2Test {

    /**
     * Each word is followed by a "Two" variant, for example Alpha then Alpha Two, so every letter
     * holds two apps.
     */
    private val apps = listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India",
        "Juliett", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango",
        "Uniform", "Victor", "Whiskey", "Xray", "Yankee", "Zulu").flatMap { listOf(it, "$it Two") }

    @Test
    fun sectionsAreTheLettersAndATouchJumpsToOne() {
        val root = StartExample.startHome(*apps.toTypedArray())
        StartExample.touchScrollbar(root)
        val screen = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication()).screenController.screen
        // One section per letter, each starting at the first app of its letter.
        val letters = screen.listeners.filter { it.item is AlphabetSection }
        // Section titles are lower-case first letters, a to z in order, since distinct keeps the
        // first occurrence of each letter.
        assertEquals(apps.map { it.first().lowercase() }.distinct(), letters.map { it.item.getTitle().toString() })
        for (section in letters) {
            // The position a section points to must be an app row, or the cast fails.
            val row = screen.getChildren()[section.position] as AbstractAppItem
            assertTrue(row.info.sortName, row.info.sortName.startsWith(section.item.getTitle()))
        }
        assertTrue(StartExample.labels(root).toString(), "alpha" in StartExample.labels(root))

        // A press at the bottom of the scrollbar picks the last letter; the (longer than the screen) list jumps there.
        val list = root.findViewById<View>(R.id.scroll_view)
        val time = SystemClock.uptimeMillis()
        // The touch lands two pixels in from the list's right and bottom edges, where the
        // scrollbar's last section sits.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, list.width - 2f, list.height - 2f, 0))
        repeat(20) {
            ShadowLooper.idleMainLooper()
            // Each round lays the root out at a fixed 1080 by 1920, so the jump's scroll reaches
            // the views before the labels are read.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
        }
        val shown = StartExample.labels(root)
        assertTrue(shown.toString(), "zulu" in shown)
        assertFalse(shown.toString(), "alpha" in shown)
    }
}
