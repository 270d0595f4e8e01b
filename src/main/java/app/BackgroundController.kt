package app

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.ui.HomeActivity

/**
 * The notification reply panel behind the home screen's dialogs: it is laid over the home content
 * (hidden) when the activity is created, and the reply dialog shows and fills it. A smart reply
 * chosen elsewhere lands in its text field.
 */
class BackgroundController(core: LauncherCore, activity: HomeActivity) {
    /**
     * Inflated without attaching so the panel gets layout params from the container, then added by
     * hand; it is in place as soon as the controller exists.
     */
    val rootView: View = LayoutInflater.from(activity)
        .inflate(R.layout.notification_reply_panel, activity.container, false)
        .also { activity.container.addView(it) }
    val replyContainer: View = rootView.findViewById(R.id.reply_container)
    val bottomPanel: View = rootView.findViewById(R.id.bottom_panel)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.reply_recycler_view)
    val divider: View = rootView.findViewById(R.id.reply_divider)
    val replyEditText: EditText = rootView.findViewById(R.id.reply_edit_text)

    /** Puts the reply into the text field, with the cursor at its end, ready to be sent. */
    fun insertSmartReply(reply: CharSequence) {
        replyEditText.setText(reply)
        // Moves the cursor past the inserted reply so typing carries on after it.
        replyEditText.setSelection(replyEditText.text.length)
        replyEditText.requestFocus()
    }
}
