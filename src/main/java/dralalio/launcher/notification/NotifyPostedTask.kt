/*
 * Queued posting event: when run, forwards the captured notification and ranking map to the
 * current callback, flagged as posted, if still connected.
 */
package dralalio.launcher.notification

import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification

internal class NotifyPostedTask(private val notification: StatusBarNotification, private val rankingMap: RankingMap?) : Runnable {
  override fun run() {
    if (NotificationListener.isConnected()) {
      NotificationListener.getCallback()?.onNotificationEvent(notification, true, rankingMap)
    }
  }
}
