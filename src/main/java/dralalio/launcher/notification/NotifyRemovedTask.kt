/*
 * Counterpart of the posted task, reporting the captured notification with posted set to false;
 * dropped if the listener disconnected before it runs.
 */
package dralalio.launcher.notification

import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification

internal class NotifyRemovedTask(private val notification: StatusBarNotification, private val rankingMap: RankingMap?) : Runnable {
  override fun run() {
    if (NotificationListener.isConnected()) {
      NotificationListener.getCallback()?.onNotificationEvent(notification, false, rankingMap)
    }
  }
}
