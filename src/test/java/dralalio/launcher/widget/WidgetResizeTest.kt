package dralalio.launcher.widget

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.launcher.WidgetResizer
import dralalio.launcher.R
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The window is as big as the size the test lays the screen out at (1080x1920), so the two never alternate.
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class WidgetResizeTest {

    @Test
    fun resizeWidgetFromItsPanelAppliesAndSavesTheChosenHeight() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        val root = TestWidgets.homeWith(clock)
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val widget = core.feed.widgetNode.currentItem as WidgetResizer
        // This is the height before the drag, for comparison once the dialog closes.
        val before = widget.heightPx

        // Long press on the widget → its panel → "Resize widget": the handles show and stay.
        var tile: View = TestWidgets.hostViews(root).single()
        // The host view may not take long clicks itself, so climb to the parent that does.
        while (!tile.isLongClickable) tile = tile.parent as View
        assertTrue(tile.performLongClick())
        Ui.click(root, context.getString(R.string.app_options_widget_resize))
        val handle = root.findViewById<View>(R.id.resize_handle_widget)
        assertTrue(handle != null && Ui.waitFor(root) { handle.isShown && handle.height > 0 })
        // Idle 500 ms and check again, so that handles vanishing right after they show fail the
        // test.
        Ui.idle(root, 500)
        assertTrue(handle.isShown)

        // Drag the widget's handle 300 px down and let go, then close the dialog.
        val time = SystemClock.uptimeMillis()
        val y = handle.y + handle.height / 2f
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y + 150, MotionEvent.ACTION_MOVE to y + 300, MotionEvent.ACTION_UP to y + 300)) {
            // All events share one downTime, so the handle sees a single gesture. x stays at 10,
            // so only the vertical position changes.
            handle.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10f, at, 0).apply { setLocation(10f, at) })
        }
        Ui.idle(root, 500)
        // A tap beside the handles (the dialog's own dismiss view) closes it.
        var dialog = handle.parent as View
        while (dialog.findViewById<View>(R.id.dismiss_view) == null) dialog = dialog.parent as View
        dialog.findViewById<View>(R.id.dismiss_view).performClick()
        // Waiting for the host view to grow shows the new height was applied on screen, not just
        // stored.
        assertTrue(Ui.waitFor(root) { TestWidgets.hostViews(root).singleOrNull()?.height?.let { it > before } == true })
        val saved = widget.heightPx
        assertTrue("$before -> $saved", saved > before)
        val density = context.resources.displayMetrics.density
        val dao = core.dataBase.widgetDao()
        // The row holds the height in dp, truncated. For example, 1201 px at xxhdpi density 3
        // gives 400.
        assertTrue(TestWidgets.waitFor { runBlocking(Dispatchers.IO) { dao.getAll() }.single().minWidthDp == (saved / density).toInt() })
    }
}
