package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateUtils

/** How far a time lies from now: by minutes ("in 20 min"), or by days ("Tomorrow") when inDays is set. */
class RelativeTimeText(private val context: Context, private val timeMillis: Long, private val inDays: Boolean = false) {
    /**
     * Reads the clock on each call, so the text changes between calls. Day mode is unabbreviated;
     * minute mode is abbreviated ("in 20 min.").
     */
    fun text(): CharSequence = if (inDays) {
        DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)
    } else {
        DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE)
    }
}
