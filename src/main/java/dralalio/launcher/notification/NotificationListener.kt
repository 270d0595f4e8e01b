/*
 * Receives notification and media-session events from the system and relays them to one callback
 * held in the companion object. Posts, removals, ranking updates and connection are wrapped in
 * small Runnable tasks and queued on a Handler. Each task re-reads the shared connected flag and
 * callback when it runs, so events queued before a disconnect are dropped. Session lists are
 * pushed both when a callback attaches and whenever the active set changes.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import dralalio.launcher.util.SdkLevels

class NotificationListener : NotificationListenerService(), MediaSessionManager.OnActiveSessionsChangedListener {
  companion object {
    /**
     * Most recently constructed service, exposed through getInstance only while connected is true.
     */
    private var instance: NotificationListener? = null

    private var connected = false

    private var callback: NotificationCallback? = null

    fun setCallback(callback: NotificationCallback?) {
      this.callback = callback
    }

    fun getCallback(): NotificationCallback? = callback

    /**
     * getRanking fills the passed Ranking for the notification's key and returns whether the key
     * was found; a null map gives false.
     */
    fun isRanked(notification: StatusBarNotification, rankingMap: NotificationListenerService.RankingMap?, ranking: NotificationListenerService.Ranking?): Boolean = rankingMap?.getRanking(notification.key, ranking) ?: false

    fun clearCallback() {
      setCallback(null)
    }

    fun isConnected() = connected

    fun getInstance(): NotificationListener? {
      return if (isConnected()) {
        instance
      } else {
        null
      }
    }

    fun getComponent(context: Context) = ComponentName(context, NotificationListener::class.java)

    /**
     * Order matters: the callback is stored before onAttached runs, and current sessions are
     * delivered afterward only if a service instance exists.
     */
    fun attachCallback(target: NotificationCallback) {
      setCallback(target)
      target.onAttached()
      instance?.let { listener ->
        val activeSessions: List<MediaController> = try {
          listener.sessionManager
            ?.getActiveSessions(listener.componentName)
            ?: emptyList()
        } catch (exception: Exception) {
          // Any failure, such as lacking notification access, is treated as no active sessions.
          emptyList()
        }
        target.onSessionsChanged(activeSessions)
      }
    }
  }

  /**
   * Handler() binds to the looper of the constructing thread; every Notify task is queued here.
   */
  private val handler = Handler()
  private var sessionManager : MediaSessionManager? = null
  private var componentName: ComponentName? = null

  init {
    instance = this
  }

  private fun handleNotificationPosted (sbn: StatusBarNotification?) {

  }

  private fun handleNotificationRemoved (sbn: StatusBarNotification?, reason: Int?) {

  }

  interface NotificationCallback {
    fun onNotificationEvent(notification: StatusBarNotification, posted: Boolean, rankingMap: NotificationListenerService.RankingMap?)
    fun onRankingUpdated(rankingMap: NotificationListenerService.RankingMap?)
    fun onListenerConnected()
    fun onSessionsChanged(sessions: List<MediaController>?)
    fun onAttached()
  }

  override fun onCreate() {
    super.onCreate()
    // Identifies this listener to the session manager, which reports sessions only to an enabled
    // notification listener.
    componentName = ComponentName(this@NotificationListener.packageName, NotificationListener::class.java.name)
    sessionManager = (getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager)
    sessionManager?.let { manager ->
      try {
        // Errors from registering or querying sessions are swallowed so service creation
        // continues.
        manager.addOnActiveSessionsChangedListener(this, componentName)
        callback?.let { callback ->
          callback.onSessionsChanged(manager.getActiveSessions(componentName))
        }
      } catch (exception: Exception) {}
    }
  }

  /**
   * A null list from the platform is passed on as empty.
   */
  override fun onActiveSessionsChanged(list: MutableList<MediaController>?) {
    callback?.let { callback ->
      callback.onSessionsChanged(list ?: emptyList())
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    sessionManager?.let { manager ->
      manager.removeOnActiveSessionsChangedListener(this)
    }
  }

  fun checkRanking(notification: StatusBarNotification, ranking: NotificationListenerService.Ranking?): Boolean = isRanked(notification, currentRanking, ranking)

  override fun onListenerConnected() {
    super.onListenerConnected()

    connected = true
    // Posted only if a callback is already set; the task re-checks connected when it runs.
    callback?.let { handler.post(NotifyConnectedTask) }
  }

  override fun onListenerDisconnected() {
    super.onListenerDisconnected()

    // Makes already queued tasks no-ops and makes getInstance return null.
    connected = false
  }

  override fun onNotificationRankingUpdate(rankingMap: NotificationListenerService.RankingMap?) {
    super.onNotificationRankingUpdate(rankingMap)

    callback?.let {
      // Null ranking maps are not forwarded.
      rankingMap?.let { handler.post(NotifyRankingTask(it)) }
    }
  }

  override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
    super.onNotificationPosted(sbn, rankingMap)

    // Without a callback nothing is queued, so a callback set later never sees this post.
    if (callback == null || sbn == null) {
      return
    }

    handleNotificationPosted(sbn)
    handler.post(NotifyPostedTask(sbn, rankingMap))
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
    super.onNotificationRemoved(sbn, rankingMap)

    if (callback == null || sbn == null) {
      return
    }

    // Without removal reasons the removal is handled here, otherwise in the overload below
    if (!SdkLevels.hasRemovalReason) {
      handleNotificationRemoved(sbn, null)
    }

    handler.post(NotifyRemovedTask(sbn, rankingMap))
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
    // The default super implementation calls the two-argument overload above, which queues the
    // removal task, so this overload only adds reason-aware handling.
    super.onNotificationRemoved(sbn, rankingMap, reason)

    if (sbn == null) return

    if (SdkLevels.hasRemovalReason) {
      handleNotificationRemoved(sbn, reason)
    }
  }
}
