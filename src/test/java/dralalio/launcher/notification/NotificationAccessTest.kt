/*
 * Checks how the notification manager decides on the missing-access prompt. Without the listener
 * in enabled_notification_listeners it lacks access and accepts the prompt, and granting access
 * makes it refuse. With dots turned off it refuses even without access. It also checks the intent
 * that opens the system listener settings.
 */
package dralalio.launcher.notification

import android.provider.Settings
import app.launcher.PromptKind
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationAccessTest {

    @Test
    fun missingAccessIsOfferedAndOpensTheListenerSettings() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = LauncherApplication.getOrCreateLauncherComponent(context).notificationManager
        assertFalse(notifications.hasNotificationAccess())
        // Without access, the prompt for missing notification permission is accepted.
        assertTrue(notifications.accepts(PromptKind.NOTIFICATION_NO_PERMISSION))

        NotificationAccessSettings.openNotificationAccessSettings(context)
        // Robolectric records the started intent instead of starting it.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, intent.action)
        val component = NotificationListener.getComponent(context).flattenToString()
        // The extra holds the flattened component under :settings:fragment_args_key.
        assertEquals(component, intent.getStringExtra(":settings:fragment_args_key"))

        // The user grants access in the system settings.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", "other/.Listener:$component")
        assertTrue(notifications.hasNotificationAccess())
        assertFalse(notifications.accepts(PromptKind.NOTIFICATION_NO_PERMISSION))

        // With dots turned off, missing access is not asked for.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", "")
        notifications.setNotificationDotsEnabled(false)
        // Access is missing here, so the refusal comes from the dots setting alone.
        assertFalse(notifications.accepts(PromptKind.NOTIFICATION_NO_PERMISSION))
    }
}
