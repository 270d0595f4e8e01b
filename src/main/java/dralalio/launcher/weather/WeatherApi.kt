package dralalio.launcher.weather

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.util.RemoteCalls
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.IOException

/**
 * The weather server's client (WeatherProvider reaches it as LauncherCore.weatherApi). The server's
 * address is the setting KEY_URL, by default the address the code names.
 */
class WeatherApi(
        val launcher: LauncherCore
) {
    /** The last forecast that connectToServer fetched, and when the next fetch is due. */
    var weatherData: WeatherData? = null
        private set
    var nextUpdateTime = 0L
        private set

    /** The bearer token the weather server expects (setting KEY_TOKEN); null means no requests. */
    val token: String? get() = launcher.preferences.getString(KEY_TOKEN, null)

    /**
     * Read on every request, so a changed setting applies to the next call; unset means
     * DEFAULT_URL.
     */
    private val url: String get() = launcher.preferences.getString(KEY_URL, null) ?: DEFAULT_URL

    /**
     * The coordinates are written as Float text, e.g. 52.5 and 13.4 give lat=52.5&long=13.4; the
     * language is always en.
     */
    private fun forecastRequest(latitude: Float, longitude: Float, token: String) = Request.Builder()
            .url("$url?lat=$latitude&long=$longitude&lang=en")
            .header("Authorization", "Bearer $token")
            .build()

    /** Runs the request; the answer's body, or null when the server has no forecast for the place. */
    fun execute(request: Request): String? {
        try {
            // use closes the response on every path, including the 404 return and the throw.
            launcher.threadUtils.newCall(request).execute().use { response ->
                if (response.code == 404) return null
                // 5xx answers may pass on retry, other failures will not.
                if (!response.isSuccessful) throw ServerConnectionException(response.code >= 500)
                // A response with no body also gives null, the same as a 404.
                return response.body?.string()
            }
        } catch (e: IOException) {
            // Network errors count as retryable.
            throw ServerConnectionException(true, e)
        }
    }

    /** The forecast JSON for a place, or null without a token or an answer. */
    fun fetchForecast(latitude: Float, longitude: Float): String? = try {
        // Every server failure, retryable or not, becomes null here on the first attempt, with no
        // retries.
        token?.let { execute(forecastRequest(latitude, longitude, it)) }
    } catch (e: ServerConnectionException) {
        null
    }

    /**
     * Builds the no-network dialog: one message and an OK button.
     */
    object NoNetworkDialogHandler : (ConfigurableDialogItem.Builder) -> Unit {
        override fun invoke(builder: ConfigurableDialogItem.Builder) {
            builder.setMessage(R.string.error_no_network)
            builder.setPositiveButton(R.string.button_okay)
        }
    }

    fun connectToServer(coordinates: WeatherProvider.Coordinates) {
        // shouldRetry rethrows anything that is not a ServerConnectionException, so only those are
        // retried, and only the retryable ones.
        GlobalScope.launch {
            // Up to 10 retries, starting at a 2 s delay and capped at 10 minutes between attempts.
            val data = RemoteCalls.retryWithBackoff(
                    maxRetries = 10,
                    initialDelay = 2000L,
                    maxDelay = 600000L,
                    shouldRetry = { e: Exception ->
                        if (e !is ServerConnectionException) throw e
                        e.retryable
                    }
            ) {
                calculateNewWeather(coordinates)
            }
            // Runs after retries end, whether data came back or not.
            RemoteCalls.resetRetries()
            // One timestamp serves both the next due time and the age check below.
            val currentTimeMillis = System.currentTimeMillis()
            // Next update in 2 hours
            nextUpdateTime = 7200000 + currentTimeMillis

            if (data != null) {
                // A fresh forecast replaces the cached one whatever its age.
                weatherData = data
            } else {
                // Drop cached data older than 12 hours
                val oldData = weatherData
                // 43200000 ms is 12 hours, so cached data survives a failed refresh until it is
                // older than that.
                if (oldData != null && currentTimeMillis > oldData.fetchedAt + 43200000) {
                    weatherData = null
                }
            }
        }
    }

    /**
     * The blocking request runs on the IO dispatcher. A ServerConnectionException from execute is
     * passed to the caller, so the retry loop sees it.
     */
    suspend fun calculateNewWeather(coordinates: WeatherProvider.Coordinates): WeatherData? {
        val newWeatherData = withContext(Dispatchers.IO) {
            val token = this@WeatherApi.token
            // Without a token no request is sent and null is returned, which counts as a failed
            // refresh.
            if (token != null) {
                val request = forecastRequest(coordinates.latitude, coordinates.longitude, token)
                // Temperatures are converted once, here, with the unit setting of that moment;
                // data already cached stays in the unit it was fetched in.
                execute(request)?.let { body ->
                    launcher.dispatcher.decodeFromString(WeatherData.serializer(), body).apply {
                        convert(WeatherProvider.isMetric(launcher.preferences), System.currentTimeMillis())
                    }
                }
            } else {
                null
            }
        }
        return newWeatherData
    }

    companion object {
        /**
         * Preference keys for the server address and the bearer token.
         */
        const val KEY_URL = "dralalio.launcher.key.WEATHER_API_URL"
        const val KEY_TOKEN = "dralalio.launcher.key.WEATHER_API_TOKEN"
        const val DEFAULT_URL = "https://api.example/api/weather"
    }
}
