package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.LauncherCore
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** The system's side of notifications: a bound, connected listener and the posts it receives. */
object TestNotifications {
    /** Starts and connects the listener service and attaches the launcher as HomeKeyController does. */
    fun connect(core: LauncherCore): NotificationListener {
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        NotificationListener.attachCallback(core.notificationManager)
        ShadowLooper.idleMainLooper()
        return listener
    }

    /**
     * The key is built from user, package, id, tag and uid, so a second post with the same package
     * and id replaces the first.
     */
    fun post(packageName: String, id: Int, notification: Notification) =
        StatusBarNotification(packageName, packageName, id, null, 10_000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())

    /** The ranking the system sends along: visible, badge allowed, with the given smart replies. */
    fun ranking(sbn: StatusBarNotification, smartReplies: List<CharSequence> = emptyList()): RankingMap {
        val ranking = Ranking()
        // The arguments are positional and must match the populate signature of the SDK the tests
        // run on; the eighteenth is the smart-reply list.
        ranking.populate(sbn.key, 0, true, 0, 0, NotificationManager.IMPORTANCE_DEFAULT, null, null, null,
            ArrayList(), ArrayList(), true, 0, false, 0L, false, ArrayList(), ArrayList(smartReplies),
            false, false, false, null, 0, false, 0, false)
        // The map holds only this notification's ranking.
        return RankingMap(arrayOf(ranking))
    }
}
