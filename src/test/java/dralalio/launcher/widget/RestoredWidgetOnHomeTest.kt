/*
 * Puts a clock widget on home, then plays the system's part of a widget restore. A new id is
 * allocated from the launcher's host id and bound to the same provider. A host-restored broadcast
 * then maps the old id to the new one. Home must end up showing exactly one host view, under the
 * new id.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Intent
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.imported.WidgetHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestoredWidgetOnHomeTest {

    @Test
    fun theWidgetOnHomeIsShownUnderItsRestoredId() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        val root = TestWidgets.homeWith(clock)
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // single() also checks that home holds exactly one widget before the restore.
        val oldId = TestWidgets.hostViews(root).single().appWidgetId

        // The system's part of a restore: the widget is bound again under a new id, then the host is told.
        val newId = AppWidgetHost(context, WidgetHost.HOST_ID).allocateAppWidgetId()
        AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(newId, clock.provider)
        // OLD_IDS and IDS are parallel arrays: position i maps an old id to its new id.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(oldId))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(newId)))
        // Comparing the whole list also fails if the old view remains beside the new one.
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { TestWidgets.hostViews(root).map { it.appWidgetId } == listOf(newId) })
    }
}
