package dralalio.launcher.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Starts activities from any context: outside an activity the intent gets FLAG_ACTIVITY_NEW_TASK,
 * which the system requires there. Failures (ActivityNotFoundException...) reach the caller.
 */
object ActivityLauncher {
    fun startActivitySafely(context: Context, intent: Intent, options: Bundle?) {
        // An activity starts the intent in its own task. Any other context needs a new task.
        intent.addNewTaskFlags(context !is Activity)
        context.startActivity(intent, options)
    }
}
