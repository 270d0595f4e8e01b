package dralalio.launcher.util

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.launcher.ErrorReporter

/**
 * Starts what a notification or a media session hands over: a PendingIntent, or a plain intent
 * as the last resort, animated out of the tapped view.
 */
object AppLauncher {
    /**
     * Sends the pending intent; false when there is none or it was cancelled, so the caller can
     * fall back.
     */
    fun tryLaunchActivity(context: Context, pendingIntent: PendingIntent?, options: Bundle?, view: View?): Boolean {
        // No pending intent means nothing to send; false lets the caller try the plain intent
        // instead.
        pendingIntent ?: return false
        return try {
            // Options passed in take precedence; otherwise the launch scales up out of the tapped
            // view, or has no animation without a view.
            pendingIntent.send(context, 0, null, null, null, null, options ?: LaunchOptionsUtil.fromView(view))
            true
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled pending intent is an expected outcome here, returned to the caller
            // rather than reported.
            false
        }
    }

    /**
     * Starts the intent. When no activity handles it, the user is told and false is returned.
     */
    fun launchIntent(context: Context, intent: Intent, view: View?): Boolean {
        return try {
            ActivityLauncher.startActivitySafely(context, intent, LaunchOptionsUtil.fromView(view))
            true
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
            false
        }
    }
}
