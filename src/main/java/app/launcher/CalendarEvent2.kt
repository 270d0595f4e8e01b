/*
 * Holds one calendar event whose all-day times are shifted by a time zone offset when built,
 * compares events by content rather than id, and opens the event in a calendar app after undoing
 * that shift for the intent extras.
 */
package app.launcher

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LaunchOptionsUtil
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.addNewTaskFlags

open class CalendarEvent2(
    val eventId: Long, val title: String,
    rawBeginTime: Long, rawEndTime: Long,
    val startIndex: Int, val endIndex: Int,
    val allDay: Boolean, private val timeZoneOffset: Int,
) {
    // All-day events are shifted by the time zone offset
    val beginTime = if (allDay) rawBeginTime - timeZoneOffset else rawBeginTime
    val endTime = if (allDay) rawEndTime - timeZoneOffset else rawEndTime
    /**
     * Counts the index slots the event covers; for example startIndex 2 and endIndex 5 give 3.
     */
    val spanCount = endIndex - startIndex

    /**
     * Ignores eventId and the indices, so two events with the same title, shifted times and
     * all-day flag compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CalendarEvent2) return false
        if (title != other.title) return false
        if (beginTime != other.beginTime) return false
        if (endTime != other.endTime) return false
        if (allDay != other.allDay) return false
        return true
    }

    /**
     * Uses exactly the fields equals checks, so equal events always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + beginTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + allDay.hashCode()
        return result
    }

    fun openInCalendar(context: Context, v: View?) {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val eventIntent = Intent(Intent.ACTION_VIEW).setData(uri)
        var beginTime = beginTime
        // Adds the offset back, so a raw begin of 1000 with offset 200, stored as 800, is sent as
        // 1000.
        if (allDay) beginTime += timeZoneOffset
        var endTime = endTime
        if (allDay) endTime += timeZoneOffset
        if (allDay) eventIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, 1)
        eventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
        eventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
        eventIntent.addNewTaskFlags()
        LauncherUtil.startActivityWithSourceBounds(context, eventIntent,
            v?.let { ViewAnimations.getSourceBounds(it) },
            LaunchOptionsUtil.fromView(v))
    }
}
