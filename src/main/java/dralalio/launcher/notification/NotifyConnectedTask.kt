/*
 * Queued connection notice, reaching the callback only if still connected when run.
 */
package dralalio.launcher.notification

internal object NotifyConnectedTask : Runnable {
  override fun run() {
    if (NotificationListener.isConnected()) {
      NotificationListener.getCallback()?.onListenerConnected()
    }
  }
}
