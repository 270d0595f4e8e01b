/*
 * Walks one widget through the permission path. The bind request goes out as
 * ACTION_APPWIDGET_BIND, and the granted result comes back through onActivityResult. The widget
 * must then land in the home slot and in the widget table, and leave the table once the slot is
 * emptied.
 */
package dralalio.launcher.widget

import android.app.Activity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetManagerTest {

    @Test
    fun aWidgetIsBoundAfterTheUserAllowsItAndIsAddedAndRemovedFromHome() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        shadowOf(AppWidgetManager.getInstance(context)).apply { addInstalledProvider(clock); setAllowedToBindAppWidgets(false) }
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The launcher may not bind on its own: it asks the user with the system's bind screen.
        core.widgetManager.requestCreateWidget(clock, activity, configure = false)
        val bind = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        assertEquals(clock.provider, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, android.content.ComponentName::class.java))
        // The id the launcher allocated travels in the bind intent; -1 marks a missing extra and
        // would fail the id check further down.
        val id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)

        // Answers as the system screen does on consent: RESULT_OK with the same request code and
        // widget id.
        core.widgetManager.onActivityResult(activity, bind.requestCode, Activity.RESULT_OK,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        val slot = core.feed.widgetNode
        assertTrue(TestWidgets.waitFor { slot.currentItem != null })
        assertEquals(id, (slot.currentItem as WidgetResizer).widgetId)
        val rows = runBlocking(Dispatchers.IO) { core.dataBase.widgetDao().getAll() }
        // Exactly one row, keyed by the bound id and the provider's package, test.clock.
        assertEquals(listOf(id to "test.clock"), rows.map { it.widgetId to it.packageName })

        // Removing the widget from home deletes its saved row.
        slot.replaceWidget(null)
        // The check polls the DAO until it is empty rather than reading it once.
        assertTrue(TestWidgets.waitFor { runBlocking(Dispatchers.IO) { core.dataBase.widgetDao().getAll() }.isEmpty() })
    }
}
