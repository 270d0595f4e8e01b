/*
 * Collects a weather forecast and calendar agenda entries for a dialog page and hands them to a
 * CalendarDialog presenter. Construction fills the hourly and daily weather lists synchronously.
 * It then launches a coroutine on the component that loads agenda entries on the IO dispatcher and
 * only afterwards invokes the callback, so the callback sees all three lists set.
 */
package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage
import dralalio.launcher.util.prepend
import dralalio.launcher.util.truncateToDay
import dralalio.launcher.weather.DailyWeatherDataPoint
import dralalio.launcher.weather.HourlyWeatherDataPoint
import dralalio.launcher.weather.WeatherData
import dralalio.launcher.weather.WeatherProvider
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarDialogModel(
  private val component: SaveSystemComponent,
  private val intents: CalendarIntents,
  val weatherSource: WeatherProvider?,
  val isEnabled: Boolean,
  callback: (CalendarDialogModel) -> Unit,
) : DialogPage() {
  var hourlyEvents: List<HourlyWeatherDataPoint> = emptyList()
    private set
  var dailyEvents: List<DailyWeatherDataPoint> = emptyList()
    private set
  var calendarEvents: List<CalendarEvent> = emptyList()
    private set

  /**
   * Weather is read before the coroutine starts, so it is already in place whenever the callback
   * runs.
   */
  init {
    updateWeather()
    this.component.launch {
      refreshCalendarEvents()
      callback(this@CalendarDialogModel)
    }
  }

  private fun buildDailyEvents(
    currentWeather: WeatherData,
    currentTime: Long,
  ): List<DailyWeatherDataPoint> {
    val calendar = Calendar.getInstance().also { it.timeInMillis = currentTime }
    val startOfDay =
      calendar.also {
          it.truncateToDay()
        }
        .timeInMillis
    // The same Calendar instance, already truncated, is shifted here, so this is the start of the
    // day plus 24 hours; reordering these steps would break that.
    val endOfDay = calendar.also { it.add(Calendar.HOUR_OF_DAY, 24) }.timeInMillis

    val dailyPoints =
      currentWeather.days
        .dataPoints
        .filter { it.time >= startOfDay }
        .take(3)
    // Empty unless the first kept point falls within today; for example, if the first point at or
    // after midnight is tomorrow, no daily entries show.
    if (dailyPoints.firstOrNull()?.time?.let { it < endOfDay } != true) {
      return emptyList()
    }

    return dailyPoints
  }

  private fun updateWeather() {
    val weather = this.weatherSource?.getWeatherData()
    if (weather != null) {
      val currentTime = System.currentTimeMillis()
      this.hourlyEvents = this.buildHourlyEvents(weather, currentTime)
      this.dailyEvents = this.buildDailyEvents(weather, currentTime)
    } else {
      this.hourlyEvents = emptyList()
      this.dailyEvents = emptyList()
    }
  }

  private fun buildHourlyEvents(
    currentWeather: WeatherData,
    currentTime: Long,
  ): List<HourlyWeatherDataPoint> {
    val firstEntryOfNextHour = currentWeather.hourlyDataPointAt(currentTime)
    // Takes up to 12 points after the current entry and places that entry first, giving at most
    // 13; a missing current entry yields an empty list.
    val hourlyEvents = firstEntryOfNextHour?.let { firstEntry ->
      currentWeather.hours
        .dataPoints
        .filter { it.time > firstEntry.time }
        .take(12)
        .prepend(firstEntry)
    }

    return hourlyEvents ?: emptyList()
  }

  suspend fun refreshCalendarEvents() {
    val entries =
      if (!this.isEnabled) {
        emptyList()
      } else {
        // Pro state widens the agenda window from 3 to 30 days.
        val agendaDays =
          if (this.component.purchaseModel.getState().isPro) {
            30
          } else {
            3
          }

        withContext(Dispatchers.IO) {
          intents.getAgendaEvents(agendaDays)
        }
      }
    this.calendarEvents = entries
  }

  override fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage> {
    return CalendarDialog(host, this)
  }

  companion object
}
