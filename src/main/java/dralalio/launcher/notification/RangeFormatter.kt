/*
 * Formats an event's start relative to now with the platform's relative-time strings. All-day
 * events use day resolution and others use minute resolution. Equality ignores the context, so two
 * formatters for the same start and kind compare equal.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateUtils

/** Describes when a calendar event starts, relative to now ("in 20 minutes", "tomorrow"). */
class RangeFormatter(private val context: Context, private val beginTime: Long, private val allDay: Boolean) {
    /** The event has begun. */
    fun isActiveAt(now: Long): Boolean = now >= beginTime

    fun describe(now: Long = System.currentTimeMillis()): CharSequence = if (allDay) {
        DateUtils.getRelativeTimeSpanString(beginTime, now, DateUtils.DAY_IN_MILLIS)
    } else {
        DateUtils.getRelativeTimeSpanString(beginTime, now, DateUtils.MINUTE_IN_MILLIS)
    }

    override fun equals(other: Any?): Boolean =
        other is RangeFormatter && beginTime == other.beginTime && allDay == other.allDay

    /**
     * Built from the same two fields as equals, so equal formatters hash alike.
     */
    override fun hashCode(): Int = 31 * beginTime.hashCode() + allDay.hashCode()
}
