package dralalio.launcher.weather

import android.graphics.Rect
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage

/**
 * The weather dialog's page: the provider's forecast from the current hour on, shown next to the
 * on-screen anchor (the glance header's weather) that opened it.
 */
class WeatherModel(val provider: WeatherProvider, val anchorRect: Rect) : DialogPage() {
    val hourly: List<HourlyWeatherDataPoint>
    val daily: List<DailyWeatherDataPoint>

    init {
        val now = System.currentTimeMillis()
        val data = provider.getWeatherData()
        val current = data?.hourlyDataPointAt(now)
        // Without a point for the current hour the hourly list stays empty, even if later hours
        // exist.
        hourly = if (data == null || current == null) emptyList() else data.hours.dataPoints.filter { it.time >= current.time }
        // A day stays while its start is less than 24 hours ago. For example, a day that started
        // 10 hours ago is kept, and one that started 30 hours ago is dropped.
        daily = data?.days?.dataPoints?.filter { it.time + DAY >= now } ?: emptyList()
    }

    override fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage> = WeatherDialog(host, this)

    private companion object {
        const val DAY = 86_400_000L
    }
}
