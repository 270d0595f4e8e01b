package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateUtils

/**
 * The "when" of a notification shown relative to now ("5 min. ago"); older than a day it shows
 * the date and time.
 */
class RelativeTimestamp(private val context: Context, private val whenMillis: Long) {

    /**
     * A future time also counts as within a day, since the difference is negative, so it shows as
     * relative ("in 5 min.").
     */
    fun getTimeString(): String {
        val now = System.currentTimeMillis()
        // Relative text only while under 24 hours old; from exactly 24 hours on, the absolute date
        // and time.
        return if (isWithin(now)) {
            DateUtils.getRelativeTimeSpanString(
                whenMillis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
            ).toString()
        } else {
            DateUtils.formatDateTime(
                context, whenMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_ALL
            )
        }
    }

    /**
     * True while the relative text still changes over time at [millis] (less than a day old), so
     * the row showing it needs rebinding.
     */
    fun isWithin(millis: Long): Boolean = millis - whenMillis < DateUtils.DAY_IN_MILLIS
}
