package dralalio.launcher.weather

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.util.RemoteCalls
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class WeatherProvider(
        val settings: SettingsManager
) {
    object NoNetworkDialogHandler : (ConfigurableDialogItem.Builder) -> Unit {
        override fun invoke(builder: ConfigurableDialogItem.Builder) {
            builder.message(R.string.error_no_network)
            builder.positiveText(R.string.button_okay)
        }
    }

    fun connectToServer(coordinates: Coordinates) {
        GlobalScope.launch {
            // Up to 10 retries, starting at a 2 s delay and capped at 10 minutes between attempts.
            val data = RemoteCalls.retryWithBackoff(
                    maxRetries = 10,
                    initialDelay = 2000L,
                    maxDelay = 600000L,
                    shouldRetry = { e: Exception ->
                        if (e !is ServerConnectionException) throw e
                        e.isRetryable
                    }
            ) {
                calculateNewWeather(coordinates)
            }
            // Runs after retries end, whether data came back or not.
            RemoteCalls.resetRetries()
            val currentTimeMillis = System.currentTimeMillis()
            // Next update in 2 hours
            nextUpdateTime = 7200000 + currentTimeMillis

            if (data != null) {
                weatherData = data
            } else {
                // Drop cached data older than 12 hours
                val oldData = weatherData
                // 43200000 ms is 12 hours, so cached data survives a failed refresh until it is
                // older than that.
                if (oldData != null && currentTimeMillis > oldData.timestamp + 43200000) {
                    weatherData = null
                }
            }
        }
    }

    suspend fun calculateNewWeather(coordinates: Coordinates): WeatherData? {
        val newWeatherData = withContext(Dispatchers.IO) {
            val token = settings.client.token
            // Without a token no request is sent and null is returned, which counts as a failed
            // refresh.
            if (token != null) {
                val request = Request.Builder()
                        .url("https://api.example/api/weather?lat=${coordinates.latitude}&long=${coordinates.longitude}&lang=en")
                        .header("Authorization", "Bearer $token")
                        .build()
                settings.client.execute(request, NewWeatherDataCallback())
            } else {
                null
            }
        }
        return newWeatherData
    }
}
