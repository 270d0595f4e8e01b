/*
 * Feeds a listener connected to the launcher a post, an update, a post its ranking leaves out, a
 * removal, and a post after disconnect. After each one it checks which notifications the launcher
 * groups on the chat app. The main looper is idled after every callback, so the change reaches the
 * notification manager before the group is read.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.os.Process
import android.service.notification.NotificationListenerService
import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.PackageUserKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {

    @Test
    fun postedUpdatedAndRemovedNotificationsShowOnTheirApp() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Chat")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val listener = TestNotifications.connect(core)
        val app = PackageUserKey("test.chat", Process.myUserHandle())
        fun message(text: String) = Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Ann").setContentText(text).build()
        // Keys shown on the app, or null when the app has no group at all.
        fun shown() = core.notificationManager.groupFor(app)?.notifications()?.map { it.getKey() }

        val first = TestNotifications.post("test.chat", 1, message("Hello"))
        listener.onNotificationPosted(first, TestNotifications.ranking(first))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(first.key), shown())
        // The only entry is also the group's selected one.
        assertEquals(first.key, core.notificationManager.groupFor(app)!!.selected?.getKey())

        // An update has the same key: still one entry on the app.
        val update = TestNotifications.post("test.chat", 1, message("Hello again"))
        listener.onNotificationPosted(update, TestNotifications.ranking(update))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(first.key), shown())
        // The single entry now holds the new text, read from its view state.
        val text = core.notificationManager.groupFor(app)!!.notifications().single().getViewState().text.toString()
        assertTrue(text, text.contains("Hello again"))

        // A post the ranking does not list (hidden from this listener) does not show.
        val hidden = TestNotifications.post("test.chat", 2, message("Secret"))
        // The ranking is built from first and lists only its key, so this post with id 2 is
        // missing from it.
        listener.onNotificationPosted(hidden, TestNotifications.ranking(first))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(first.key), shown())

        // Removing the update's key empties the app.
        listener.onNotificationRemoved(update, TestNotifications.ranking(update), NotificationListenerService.REASON_CANCEL)
        ShadowLooper.idleMainLooper()
        // An empty app has no group, so shown gives null instead of an empty list.
        assertNull(shown())

        // Once disconnected, posts no longer reach the launcher.
        listener.onListenerDisconnected()
        // The same post as at the start now shows nothing.
        listener.onNotificationPosted(first, TestNotifications.ranking(first))
        ShadowLooper.idleMainLooper()
        assertNull(shown())
    }
}
