package app.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.util.WebLinkOpener

/**
 * Reports failures: exceptions are logged, and failures the user caused or must know about are
 * shown as a short toast.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    fun report(t: Throwable, message: String? = null) {
        // Logs the message when one is given, otherwise the throwable's text. The stack trace is
        // always attached.
        Log.e(TAG, message ?: t.toString(), t)
    }

    /**
     * Logs the throwable, then shows the generic toast.
     */
    fun report(context: Context, t: Throwable) {
        report(t)
        showGenericError(context)
    }

    fun report(context: Context) = showGenericError(context)

    /**
     * logException, logError, handleException and reportError below only forward to report.
     */
    fun logException(t: Throwable) = report(t)

    fun logError(t: Throwable) = report(t)

    fun handleException(context: Context, t: Throwable) = report(context, t)

    fun reportError(context: Context, t: Throwable) = report(context, t)

    fun showError(context: Context, @StringRes message: Int = R.string.error_generic) = toast(context, message)

    fun showGenericError(context: Context) = showError(context)

    fun showFailure(context: Context) = showError(context)

    /**
     * The three activity-not-found names below all show this same message.
     */
    fun showActivityNotFound(context: Context) = showError(context, R.string.error_activity_not_found)

    fun showNoActivityError(context: Context) = showActivityNotFound(context)

    fun reportMissingActivity(context: Context) = showActivityNotFound(context)

    fun reportActivityError(context: Context) = showActivityNotFound(context)

    fun reportNoBrowser(context: Context) = showError(context, R.string.error_no_browser)

    fun reportMissingService(context: Context) = showError(context, R.string.error_service_missing)

    fun logNoLocation(context: Context) = showError(context, R.string.error_no_location)

    fun showPinError(context: Context) = showError(context, R.string.error_pin_shortcut)

    fun showRunError(context: Context) = showError(context, R.string.error_run_shortcut)

    /** The press kit (logos and screenshots) on the launcher's web site. */
    fun showPressKit(context: Context) = WebLinkOpener.openUrl(context, "https://homescreen.example/press")

    /**
     * The Google app is missing or refused the request: its store page is opened instead, so it
     * can be installed or enabled.
     */
    fun openFallback(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no store app the intent has no handler. The user then gets the activity-not-found
        // toast instead of a crash.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showActivityNotFound(context)
        }
    }

    // Toasts need the main thread; failures are often reported from background work.
    private fun toast(context: Context, @StringRes message: Int) {
        // Uses the application context when there is one, otherwise the given context.
        val show = Runnable { Toast.makeText(context.applicationContext ?: context, message, Toast.LENGTH_SHORT).show() }
        // Runs at once on the main thread, otherwise posts there. From a background thread the
        // toast may appear after this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
    }
}
