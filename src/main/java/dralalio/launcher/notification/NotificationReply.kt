package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.LauncherCore

/**
 * The inline reply of a notification: the action that takes free-form text through its
 * RemoteInput, and the replies offered as chips.
 */
class NotificationReply(
    val notificationEntry: NotificationEntry,
    val action: ChipAction,
    val nativeAction: Notification.Action,
    private val pendingIntent: PendingIntent,
    private val remoteInput: RemoteInput,
    val replies: List<CharSequence>
) {
    val notificationAction: Notification.Action
        get() = nativeAction

    /**
     * Hands the text to the app through the RemoteInput results of the action's intent; false
     * when the app cancelled the intent.
     */
    fun send(core: LauncherCore, text: CharSequence): Boolean {
        // A fresh intent carries only the results; sending fills it into the app's intent.
        // FLAG_RECEIVER_FOREGROUND gives a broadcast foreground priority.
        val intent = Intent().addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        val results = Bundle()
        results.putCharSequence(remoteInput.resultKey, text)
        // The app reads the text back with RemoteInput.getResultsFromIntent under the input's
        // result key.
        RemoteInput.addResultsToIntent(arrayOf(remoteInput), intent, results)
        return try {
            pendingIntent.send(core.context, 0, intent)
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }
}
