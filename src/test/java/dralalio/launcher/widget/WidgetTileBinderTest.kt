package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.os.Process
import android.view.View
import android.view.ViewGroup
import app.launcher.WidgetResizer
import dralalio.launcher.StartExample
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.imported.LauncherWidgetHostView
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

    private fun hostViews(view: View): List<LauncherWidgetHostView> = when (view) {
        is LauncherWidgetHostView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { hostViews(view.getChildAt(it)) }
        else -> emptyList()
    }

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
            hostViews(root).isNotEmpty()
        })
        val widget = core.feedHost.widgetNode.currentItem as WidgetResizer
        assertEquals(listOf(widget.widgetId), hostViews(root).map { it.appWidgetId })

        // The user sets the widget to full width: it is laid out again and the choice is saved.
        core.widgetManager.updateHomeWidgetAlignment(1)
        assertTrue(TestWidgets.waitFor { runBlocking(Dispatchers.IO) { core.dataBase.widgetDao().getAll() }.single().resizeMode == 1 })
        assertEquals(1, widget.resizeMode)
    }
}
