/*
 * Checks that a widget whose bind the user cancels leaves nothing behind. The launcher may not
 * bind by itself, so it opens the system bind screen, gets RESULT_CANCELED back, and must then add
 * no item to the home slot and save no row.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetBindDeniedTest {

    @Test
    fun aWidgetTheUserDoesNotAllowToBindIsNotAdded() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        // Barring direct binding makes requestCreateWidget start the bind screen for a result
        // instead of binding at once.
        shadowOf(AppWidgetManager.getInstance(context)).apply { addInstalledProvider(clock); setAllowedToBindAppWidgets(false) }
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        core.widgetManager.requestCreateWidget(clock, activity, configure = false)
        val bind = shadowOf(activity).nextStartedActivityForResult
        // The user backs out of the system's bind screen.
        core.widgetManager.onActivityResult(activity, bind.requestCode, Activity.RESULT_CANCELED, null)
        // The wait gives a late add time to show before the null check; its result is not
        // asserted, since here it is expected to time out.
        TestWidgets.waitFor { core.feed.widgetNode.currentItem != null }
        assertNull(core.feed.widgetNode.currentItem)
        assertEquals(0, runBlocking(Dispatchers.IO) { core.dataBase.widgetDao().getAll() }.size)
    }
}
