/*
 * Posts a plain and an ongoing notification for one app and cancels them through the launcher's
 * entries. cancel(core, false) removes only the clearable one, while cancel(core, true) also
 * removes the ongoing one. The listener's active list shows what was actually cancelled.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.os.Process
import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.PackageUserKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationDismissTest {

    @Test
    fun dismissingCancelsClearableNotificationsOnly() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Music")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val listener = TestNotifications.connect(core)
        val plain = TestNotifications.post("test.music", 1, Notification.Builder(context, "m")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("New album").build())
        val ongoing = TestNotifications.post("test.music", 2, Notification.Builder(context, "m")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Downloading").setOngoing(true).build())
        // Each post is added to the shadow's active list and delivered, so a cancel has something
        // to remove.
        for (sbn in listOf(plain, ongoing)) {
            shadowOf(listener).addActiveNotification(sbn)
            listener.onNotificationPosted(sbn, TestNotifications.ranking(sbn))
        }
        // Runs the main looper so the posts reach the notification manager before the group is
        // read.
        ShadowLooper.idleMainLooper()
        // Entries are keyed by notification key to pick each one out, and !! fails if the app has
        // no group.
        val entries = core.notificationManager.groupFor(PackageUserKey("test.music", Process.myUserHandle()))!!
            .notifications().associateBy { it.getKey() }
        // Reads the keys still in the listener's active list.
        fun active() = listener.activeNotifications.map { it.key }.toSet()

        // The plain one reports true and leaves the active list.
        assertTrue(entries.getValue(plain.key).cancel(core, false))
        assertEquals(setOf(ongoing.key), active())

        // An ongoing notification stays unless the dismissal is forced.
        assertFalse(entries.getValue(ongoing.key).cancel(core, false))
        assertEquals(setOf(ongoing.key), active())
        // With true as the second argument, the ongoing one goes as well, leaving none.
        assertTrue(entries.getValue(ongoing.key).cancel(core, true))
        assertEquals(emptySet<String>(), active())
    }
}
