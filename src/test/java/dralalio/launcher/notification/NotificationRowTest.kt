package dralalio.launcher.notification

import android.app.Notification
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.view.View
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNotificationListenerService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
// Native graphics: the framework measures app labels with it to tell visible ones.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [NotificationRowTest.RankedListener::class])
class NotificationRowTest {

    /** The system's part: a connected listener's current ranking lists its active notifications. */
    @Implements(NotificationListenerService::class)
    class RankedListener : ShadowNotificationListenerService() {
        /**
         * The ranking is built from the active notifications, so a notification added before
         * connect is ranked like one that was posted.
         */
        @Implementation
        override fun getCurrentRanking(): RankingMap = RankingMap(getActiveNotifications(null, 0).map { sbn ->
            Ranking().also { TestNotifications.ranking(sbn).getRanking(sbn.key, it) }
        }.toTypedArray())
    }

    private val context = RuntimeEnvironment.getApplication()

    private fun message(title: String, text: String) = Notification.Builder(context, "chat")
        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text).build()

    /** Waits until [text] shows or goes; the clock moves on, as the launcher gathers row changes for 250 ms. */
    private fun shows(root: View, text: String, shown: Boolean = true) = Ui.waitFor(root) {
        // Each poll moves the clock on by 100 ms, so the 250 ms gathering window has passed after
        // three polls.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        (Ui.find(root, text) != null) == shown
    }

    @Test
    fun anAppsRowFollowsPostUpdateAndRemoval() {
        // Notification access is granted; the system binds the listener after the home screen started.
        val component = NotificationListener.getComponent(context).flattenToString()
        // Access is set before the home screen starts, so the warning below comes from the missing
        // connection, not from missing access.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", component)
        val root = StartExample.startHome("Chat", "Banking")
        // Until the listener connects, the home screen says notifications are not working.
        assertTrue(StartExample.labels(root).toString(), shows(root, "Notifications are not working"))
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        val bill = TestNotifications.post("test.banking", 1, message("Bill due", "Pay by Friday"))
        // It is added as active before connect, so it is among the notifications the listener
        // finds when it connects.
        shadowOf(listener).addActiveNotification(bill)
        listener.onListenerConnected()
        assertTrue(StartExample.labels(root).toString(), shows(root, "Notifications are not working", false))

        StartExample.touchScrollbar(root)
        // The notification active at connect shows on its app's row.
        assertTrue(StartExample.labels(root).toString(), shows(root, "Bill due"))

        // Chat posts, updates and removes a notification; its row shows the title each time.
        fun post(title: String) = TestNotifications.post("test.chat", 1, message(title, "Hello")).also {
            shadowOf(listener).addActiveNotification(it)
            listener.onNotificationPosted(it, TestNotifications.ranking(it))
        }
        post("Ann")
        assertTrue(StartExample.labels(root).toString(), shows(root, "Ann"))
        // Same package and id as "Ann", so the key is the same and this replaces that notification
        // instead of adding a second one.
        val update = post("Ann: 2 new messages")
        assertTrue(StartExample.labels(root).toString(), shows(root, "Ann: 2 new messages"))
        assertTrue(StartExample.labels(root).toString(), shows(root, "Ann", false))

        listener.onNotificationRemoved(update, TestNotifications.ranking(update), NotificationListenerService.REASON_CANCEL)
        assertTrue(StartExample.labels(root).toString(), shows(root, "Ann: 2 new messages", false))
        // With no notification left, the row falls back to showing the app's name.
        assertTrue(StartExample.labels(root).toString(), shows(root, "chat"))
    }
}
