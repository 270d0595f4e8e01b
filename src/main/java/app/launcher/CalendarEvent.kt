package app.launcher

/**
 * An agenda entry from the calendar provider's Instances table: a CalendarEvent2 (whose start and
 * end indices are the Julian days it spans) with the place and the colour of its calendar.
 */
class CalendarEvent(
    eventId: Long, title: String,
    rawBeginTime: Long, rawEndTime: Long,
    startDay: Int, endDay: Int,
    allDay: Boolean, val location: String, val color: Int, timeZoneOffset: Int,
) : CalendarEvent2(eventId, title, rawBeginTime, rawEndTime, startDay, endDay, allDay, timeZoneOffset)
