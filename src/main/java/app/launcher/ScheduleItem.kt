/*
 * Plain holder for a titled entry's start, count, delay, duration and interval.
 */
package app.launcher

class ScheduleItem(val title: String, val subtitle: String, val startTime: Long, val count: Int,
                   val delay: Long, val duration: Long, val interval: Long)
