package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.ContextWrapper
import android.view.View
import app.launcher.WidgetResizer
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetPickerTest {

    @Test
    fun aTapOnAWidgetInThePickerPutsItOnHome() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        TestWidgets.install(context, clock)
        val root = StartExample.startHome("Calculator")

        // Settings ▸ ... ▸ Add widget, row by row.
        StartExample.openSetting("key_widgets")

        // The picker shows on the home screen, the clock's preview no higher than a preview may be.
        assertTrue(Ui.waitFor(root) { Ui.find(root, "test.clock") != null })
        // The found view lies inside the tile, so climb the parents until one holds the preview
        // image view.
        var tile: View = Ui.find(root, "test.clock")!!
        while (tile.findViewById<View>(R.id.item_icon) == null) tile = tile.parent as View
        val most = context.resources.getDimensionPixelSize(R.dimen.widget_preview_max_height)
        // The preview's height must be exactly widget_preview_max_height, not merely below it.
        assertEquals(most, tile.findViewById<View>(R.id.item_icon).layoutParams.height)
        // A tap on the clock's tile adds it.
        Ui.click(root, "test.clock")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        assertTrue(Ui.waitFor(root) { core.feed.widgetNode.currentItem != null })
        val widget = core.feed.widgetNode.currentItem as WidgetResizer
        // The slot's id must be bound to the clock's provider, which proves the tap really bound
        // it.
        assertEquals(clock.provider, AppWidgetManager.getInstance(context).getAppWidgetInfo(widget.widgetId).provider)
        // Back from the picker: the home screen shows the widget in its host view.
        var home = root.findViewById<View>(R.id.scroll_view).context
        while (home !is HomeActivity) home = (home as ContextWrapper).baseContext
        home.onBackPressed()
        // The labels on screen are the failure message. Wait for exactly one host view, showing
        // the widget's id.
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { TestWidgets.hostViews(root).map { it.appWidgetId } == listOf(widget.widgetId) })
    }
}
