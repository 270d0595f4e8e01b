/*
 * Drives the launcher's pin-confirmation activity the way an app's widget pin request reaches it.
 * An installed, bindable provider is registered with the shadow widget manager. A request whose
 * accept call records its options is wrapped into the confirm intent, and the activity is started
 * with that intent. Once the provider's label shows, tapping the positive button must accept the
 * request with a widget id, put that widget on the home feed and finish the activity.
 */
package dralalio.launcher.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.launcher.WidgetResizer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.widget.TestWidgets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddItemActivityTest {

    @Test
    fun aWidgetPinnedByAnAppIsBoundAddedToHomeAndItsIdReturned() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        // Registers the provider and permits binding, so an id the activity allocates can be bound
        // to the clock provider.
        shadowOf(AppWidgetManager.getInstance(context)).apply { addInstalledProvider(clock); setAllowedToBindAppWidgets(true) }
        // The app's pin request as the system hands it to the launcher.
        val accepted = mutableListOf<Bundle>()
        val request = LauncherApps.PinItemRequest(object : IPinItemRequest.Stub() {
            override fun isValid() = true
            // Each accept call appends its options, using an empty Bundle when they are null. The
            // test can then read the id the activity passed and count the acceptances.
            override fun accept(options: Bundle?) = accepted.add(options ?: Bundle())
            override fun getShortcutInfo(): ShortcutInfo? = null
            override fun getAppWidgetProviderInfo() = clock
            override fun getExtras(): Bundle? = null
        }, LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET)
        val intent = Intent(LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
        val activity = Robolectric.buildActivity(AddItemActivity::class.java, intent).setup().get()
        // The label arrives asynchronously, so the main looper is run until the content text reads
        // "Clock", for at most the 5 s that TestWidgets.waitFor allows.
        assertTrue(TestWidgets.waitFor { activity.findViewById<TextView>(R.id.content_text_view).text.toString() == "Clock" })

        activity.findViewById<View>(R.id.button_positive).performClick()
        assertTrue(TestWidgets.waitFor { accepted.isNotEmpty() })
        // single() fails if the request was accepted more than once. getInt returns -1 when the
        // options carry no id extra.
        val id = accepted.single().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // The widget now current on the home feed must carry the same id the request was accepted
        // with.
        assertEquals(id, (core.feed.widgetNode.currentItem as WidgetResizer).widgetId)
        assertTrue(activity.isFinishing)
    }
}
