package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Drawable

/**
 * One action chip of a notification: its label and icon, and the intent a tap sends. [action] is
 * the notification's own action, null for actions suggested from the text.
 */
class ChipAction(
    val text: CharSequence,
    val icon: Drawable?,
    val pendingIntent: PendingIntent,
    val action: Notification.Action?
) {
    companion object {
        /** Null for an action without label or intent, which cannot be shown as a chip. */
        fun fromAction(action: Notification.Action): ChipAction? {
            val title = action.title
            val intent = action.actionIntent
            // Empty titles are rejected as well as null ones.
            if (title.isNullOrEmpty() || intent == null) return null
            // Ordinary actions get no icon; only smart actions and classifier chips carry one.
            return ChipAction(title, null, intent, action)
        }

        /** Smart actions come from the system and carry their own icon. */
        fun fromSmartAction(action: Notification.Action, context: Context): ChipAction {
            // The icon is null when the action has none.
            return ChipAction(action.title, action.getIcon()?.loadDrawable(context), action.actionIntent, action)
        }

        /** An action that the text classifier found in the notification's text. */
        fun create(action: RemoteAction, context: Context): ChipAction {
            // action stays null, which marks a chip found in the text rather than one the
            // notification declared.
            return ChipAction(action.title, action.icon.loadDrawable(context), action.actionIntent, null)
        }
    }
}
