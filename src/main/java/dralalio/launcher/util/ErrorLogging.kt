package dralalio.launcher.util

import android.content.Context
import app.launcher.ErrorReporter

/** Reports this failure; with a context the user is also told that something went wrong. */
fun Throwable.logError(context: Context? = null) {
    if (context == null) ErrorReporter.report(this) else ErrorReporter.report(context, this)
}

/**
 * Reports without telling the user, the same as logException.
 */
fun logError(t: Throwable) = ErrorReporter.report(t)

/** Reports this failure without telling the user. */
fun Throwable.logException() = ErrorReporter.report(this)

/** Reports a failure; with a context the user is also told that something went wrong. */
fun reportError(t: Throwable, context: Context? = null) = t.logError(context)
