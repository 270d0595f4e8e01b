package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppWidgetsRestoredReceiverTest {

    @Test
    fun restoredWidgetIdsAreRemappedInTheSavedWidgets() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        shadowOf(AppWidgetManager.getInstance(context)).apply { addInstalledProvider(clock); setAllowedToBindAppWidgets(true) }
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val dao = core.dataBase.widgetDao()
        // Skips configuration, so the widget goes straight to home.
        core.widgetManager.requestCreateWidget(clock, configure = false)
        // The row is saved in the background before the widget reaches home; wait for both.
        assertTrue(TestWidgets.waitFor { core.feed.widgetNode.currentItem != null && runBlocking(Dispatchers.IO) { dao.getAll() }.isNotEmpty() })
        val oldId = runBlocking(Dispatchers.IO) { dao.getAll() }.single().widgetId

        // After a restore the system gives the host's widgets new ids and says which became which.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(oldId + 50, oldId))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(oldId + 60, oldId + 70)))
        // First wait for any change, then check it took the paired id, not oldId+60.
        assertTrue(TestWidgets.waitFor { runBlocking(Dispatchers.IO) { dao.getAll() }.single().widgetId != oldId })
        assertEquals(oldId + 70, runBlocking(Dispatchers.IO) { dao.getAll() }.single().widgetId)
        // The widget loaded for home takes the new id too.
        assertTrue(TestWidgets.waitFor { (core.feed.widgetNode.currentItem as WidgetResizer).widgetId == oldId + 70 })
    }
}
