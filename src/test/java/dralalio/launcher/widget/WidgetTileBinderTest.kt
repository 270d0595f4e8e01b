/*
 * Checks that a widget added through TestWidgets.homeWith gets exactly one host view on home
 * carrying its id. It also checks that an alignment change reaches both the saved row and the live
 * WidgetResizer.
 */
package dralalio.launcher.widget

import app.launcher.WidgetResizer
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetTileBinderTest {

    @Test
    fun anAddedWidgetShowsOnHomeInItsHostViewAndKeepsItsAlignment() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        val root = TestWidgets.homeWith(clock)
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val widget = core.feed.widgetNode.currentItem as WidgetResizer
        // Comparing whole lists also fails on extra or missing host views.
        assertEquals(listOf(widget.widgetId), TestWidgets.hostViews(root).map { it.appWidgetId })

        // The user sets the widget to full width: it is laid out again and the choice is saved.
        core.widgetManager.updateHomeWidgetAlignment(1)
        // The saved row is polled until its resizeMode reads 1; the in-memory item is then checked
        // for the same value.
        assertTrue(TestWidgets.waitFor { runBlocking(Dispatchers.IO) { core.dataBase.widgetDao().getAll() }.single().resizeMode == 1 })
        assertEquals(1, widget.resizeMode)
    }
}
