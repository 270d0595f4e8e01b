package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.os.Process
import android.view.View
import app.launcher.WidgetResizer
import dralalio.launcher.StartExample
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTileBinderTest {


    @Test
    fun anAddedWidgetShowsOnHomeInItsHostViewAndKeepsItsAlignment() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        shadowOf(AppWidgetManager.getInstance(context)).apply {
            addInstalledProvider(clock); addInstalledProvidersForProfile(Process.myUserHandle(), clock); setAllowedToBindAppWidgets(true)
        }
        val root = StartExample.startHome("Calculator")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        core.widgetManager.requestCreateWidget(clock, configure = false)
        assertTrue(TestWidgets.waitFor {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            TestWidgets.hostViews(root).isNotEmpty()
        })
        val widget = core.feed.widgetNode.currentItem as WidgetResizer
        assertEquals(listOf(widget.widgetId), TestWidgets.hostViews(root).map { it.appWidgetId })

        // The user sets the widget to full width: it is laid out again and the choice is saved.
        core.widgetManager.updateHomeWidgetAlignment(1)
        assertTrue(TestWidgets.waitFor { runBlocking(Dispatchers.IO) { core.dataBase.widgetDao().getAll() }.single().resizeMode == 1 })
        assertEquals(1, widget.resizeMode)
    }
}
