/*
 * Queued ranking update, delivered to the callback present at run time if still connected.
 */
package dralalio.launcher.notification

import android.service.notification.NotificationListenerService.RankingMap

internal class NotifyRankingTask(private val rankingMap: RankingMap) : Runnable {
  override fun run() {
    if (NotificationListener.isConnected()) {
      NotificationListener.getCallback()?.onRankingUpdated(rankingMap)
    }
  }
}
