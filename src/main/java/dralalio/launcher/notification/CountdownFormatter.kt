/*
 * Picks the largest whole unit that fits the time left and rounds down. For example, 90 minutes
 * left gives "1 hour" and 59 seconds gives "0 minutes".
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateUtils

/** Time left until [endMillis], as "2 days" / "5 hours" / "12 minutes" (zero once passed). */
class CountdownFormatter(private val context: Context, private val endMillis: Long) {
    fun formatted(): String {
        // Clamped at zero, so a passed end shows "0 minutes" rather than a negative count.
        val left = (endMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        val res = context.resources
        return when {
            left >= DateUtils.DAY_IN_MILLIS -> (left / DateUtils.DAY_IN_MILLIS).toInt().let {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                res.getQuantityString(dralalio.launcher.R.plurals.countdown_days, it, it)
            }
            left >= DateUtils.HOUR_IN_MILLIS -> (left / DateUtils.HOUR_IN_MILLIS).toInt().let {
                res.getQuantityString(dralalio.launcher.R.plurals.countdown_hours, it, it)
            }
            else -> (left / DateUtils.MINUTE_IN_MILLIS).toInt().let {
                res.getQuantityString(dralalio.launcher.R.plurals.countdown_minutes, it, it)
            }
        }
    }
}
