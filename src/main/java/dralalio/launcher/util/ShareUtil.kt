/*
 * Wraps a text/plain send intent in a chooser and starts it; when nothing can handle it,
 * ErrorReporter tells the user.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import app.launcher.ErrorReporter

/**
 * Shares plain text through the system's share sheet.
 */
object ShareUtil {
    fun share(context: Context, text: String, subject: String, chooserTitle: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        // Only a non-activity context needs NEW_TASK, since it has no task of its own to start the
        // chooser in.
        val chooser = Intent.createChooser(send, chooserTitle).addNewTaskFlags(context !is Activity)
        try {
            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        }
    }
}
