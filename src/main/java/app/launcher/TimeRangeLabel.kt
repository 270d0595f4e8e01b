/*
 * Builds a short time label for the first of a list of calendar events, adding a "+N" count for
 * the rest. It uses ClockPresenter for clock times and RangeFormatter for other descriptions.
 */
package app.launcher

import android.content.Context
import dralalio.launcher.imported.ClockPresenter
import dralalio.launcher.notification.RangeFormatter
import dralalio.launcher.util.getJulianDay
import java.util.Calendar

class TimeRangeLabel(context: Context, private val clock: ClockPresenter, events: List<CalendarEvent2>, val timestamp: Long) {
	private val schedule = events.first()
	private val formatter = RangeFormatter(context, schedule.beginTime, schedule.allDay)
	/**
	 * This is the number of events after the first. For example, three events give 2, which shows
	 * as "+2".
	 */
	private val extraCount = events.size - 1

	init {
		require(events.isNotEmpty())
	}

	/**
	 * equals and hashCode use the same four fields, so equal labels always have equal hashes.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is TimeRangeLabel) return false

		if (timestamp != other.timestamp) return false
		if (schedule != other.schedule) return false
		if (formatter != other.formatter) return false
		if (extraCount != other.extraCount) return false

		return true
	}

	override fun hashCode(): Int {
		var result = timestamp.hashCode()
		result = 31 * result + schedule.hashCode()
		result = 31 * result + formatter.hashCode()
		result = 31 * result + extraCount
		return result
	}

	fun getTitle() = schedule.title

	fun isActiveAt(now: Long) = formatter.isActiveAt(now)

	fun formatLabel(now: Long): CharSequence {
		val label = buildString {
			append(" • ")
			// A timed event is shown by its clock times only once now is strictly after its start.
			// All-day events, and events that have not started yet, use the formatter's
			// description.
			if (!schedule.allDay && now > schedule.beginTime) {
				// A spanCount of 0 shows the full start and end times. Otherwise the Julian day of
				// now selects the start time on the first day, the end time on the last day, or
				// the description on the days between.
				if (schedule.spanCount == 0) {
					append(clock.formatTime(schedule.beginTime))
					append(" - ")
					append(clock.formatTime(schedule.endTime))
				} else {
					val calendar = Calendar.getInstance().also { it.timeInMillis = now }
					val index = calendar.getJulianDay()

					if (index == schedule.startIndex) {
						append(clock.formatTime(schedule.beginTime))
					} else if (index == schedule.endIndex) {
						append(" - ")
						append(clock.formatTime(schedule.endTime))
					} else {
						append(formatter.describe())
					}
				}
			} else {
				append(formatter.describe())
			}

			// With one event, nothing is added after the time part.
			if (extraCount > 0) {
				append(" • ")
				append('+')
				append(extraCount)
			}
		}
		return label
	}
}
