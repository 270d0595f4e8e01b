package dralalio.launcher.weather

import android.text.format.DateUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A forecast as the weather server sends it (JSON): temperatures in degrees Celsius, times in
 * milliseconds, icons as the server's condition keys ("clear-day", "rain", ...).
 */
@Serializable
class WeatherData(val hours: DataBlock<HourlyWeatherDataPoint>, val days: DataBlock<DailyWeatherDataPoint>) {
    /** When the forecast was fetched; set by convert, not sent by the server. */
    @Transient
    var fetchedAt: Long = 0L
        /**
         * Transient, so it is never read from JSON and stays 0 until convert runs.
         */
        private set

    /** Turns the Celsius values into the display unit and records the fetch time. */
    fun convert(metric: Boolean, fetchTime: Long) {
        // Set before the unit check, so metric data records its fetch time too.
        fetchedAt = fetchTime
        // The server sends Celsius, so metric data needs no change.
        if (metric) return
        hours.dataPoints.forEach { it.temperature = WeatherProvider.celsiusToFahrenheit(it.temperature) }
        days.dataPoints.forEach {
            it.temperatureMin = WeatherProvider.celsiusToFahrenheit(it.temperatureMin)
            it.temperatureMax = WeatherProvider.celsiusToFahrenheit(it.temperatureMax)
        }
    }

    /** The hourly point whose hour holds the given time, or null when the forecast has none. */
    fun hourlyDataPointAt(time: Long): HourlyWeatherDataPoint? =
        hours.dataPoints.lastOrNull { it.time <= time && time < it.time + DateUtils.HOUR_IN_MILLIS }

    /** The glance header's weather for the given time: temperature and condition icon. */
    fun preview(time: Long): WeatherProvider.WeatherPreview? = hourlyDataPointAt(time)?.let { point ->
        WeatherProvider.WeatherPreview(WeatherProvider.temperatureText(point.temperature),
            point.icon?.let { WeatherProvider.iconRes(it) })
    }
}

/**
 * Each block holds the list under dataPoints in the server's JSON.
 */
@Serializable
class DataBlock<T>(val dataPoints: List<T>)

/**
 * precipitation and icon take their defaults when the server leaves them out.
 */
@Serializable
class HourlyWeatherDataPoint(val time: Long, var temperature: Float, val precipitation: Float = 0f, val icon: String? = null)

@Serializable
class DailyWeatherDataPoint(val time: Long, var temperatureMin: Float, var temperatureMax: Float, val icon: String? = null)
