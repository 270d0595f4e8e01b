package dralalio.launcher.util

import java.util.Calendar

/** Moves the calendar back to midnight (00:00:00.000) of its current day. */
fun Calendar.truncateToDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** The Julian day number of the calendar's date in its own time zone (the calendar provider's START_DAY). */
fun Calendar.getJulianDay(): Int =
    ((timeInMillis + timeZone.getOffset(timeInMillis)) / 86_400_000L + 2_440_588L).toInt()
