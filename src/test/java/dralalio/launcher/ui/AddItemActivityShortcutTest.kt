/*
 * Checks that a shortcut pin request opened in AddItemActivity shows the shortcut's long label and
 * that the positive button accepts it once and closes the screen. The request wraps an in-process
 * IPinItemRequest stub whose isValid reads a local flag and whose accept counts calls. A second
 * screen opened from the same intent has its request expire before the click, and the count stays
 * at one while the screen still closes.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AddItemActivityShortcutTest {

    @Test
    fun anAppShortcutPinRequestIsShownAndAccepted() {
        val context = RuntimeEnvironment.getApplication()
        val shortcut = ShortcutInfo.Builder(context, "compose").setShortLabel("Compose")
            .setLongLabel("Compose a message").setIntent(Intent(Intent.ACTION_VIEW)).build()
        // accepted counts accept calls, and valid is read by isValid on each call, so flipping it
        // later expires the same request.
        var accepted = 0
        var valid = true
        // PinItemRequest wraps the stub directly, so the system's side of the request is just
        // these overrides.
        val request = LauncherApps.PinItemRequest(object : IPinItemRequest.Stub() {
            override fun isValid() = valid
            override fun accept(options: Bundle?): Boolean { accepted++; return true }
            override fun getShortcutInfo() = shortcut
            override fun getAppWidgetProviderInfo() = null
            override fun getExtras(): Bundle? = null
        }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        val intent = Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
        // Each call builds a new activity from the same intent and request, then idles so its
        // setup work has run.
        fun open() = Robolectric.buildActivity(AddItemActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }
        val activity = open()
        // The content text is the long label, not the short one.
        assertEquals("Compose a message", activity.findViewById<TextView>(R.id.content_text_view).text.toString())

        activity.findViewById<View>(R.id.button_positive).performClick()
        assertEquals(1, accepted)
        assertTrue(activity.isFinishing)

        // A request that expired while the screen was open is not accepted; the screen closes.
        val late = open()
        valid = false
        late.findViewById<View>(R.id.button_positive).performClick()
        // Still 1, so accept was never called for the expired request.
        assertEquals(1, accepted)
        assertTrue(late.isFinishing)
    }
}
