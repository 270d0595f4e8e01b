/*
 * Runs a local weather server that returns a one-hour, one-day forecast for latitudes above 50 and
 * nothing elsewhere, and points the launcher's preferences at it. It checks three paths. A
 * home-screen refresh fetches nothing while weather is unpaid. A direct calculateNewWeather call
 * returns parsed data for the given coordinates. An unmatched place yields null, and a rejected
 * token raises a ServerConnectionException marked not retryable.
 */
package dralalio.launcher.weather

import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.PrivacyConsent
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WeatherApiTest {

    @Test
    fun forecastIsFetchedForTheLocationFromTheWeatherServer() {
        val context = RuntimeEnvironment.getApplication()
        // Truncates now to the start of the hour in milliseconds, e.g. 10:37:12 becomes 10:00:00,
        // so the single hourly point is at or before the present time passed to preview.
        val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        val berlin = """{"hours":{"dataPoints":[{"time":$hour,"temperature":21.4,"icon":"rain"}]},
            |"days":{"dataPoints":[{"time":$hour,"temperatureMin":12,"temperatureMax":23,"icon":"rain"}]}}""".trimMargin()
        // The lambda picks the response body by latitude, and null means there is no forecast for
        // that place.
        WeatherServer("secret") { lat, _ -> if (lat > 50) berlin else null }.use { server ->
            val core = LauncherApplication.getOrCreateLauncherComponent(context)
            // Metric units make the 21.4 reading display as "21°", as asserted below.
            core.preferences.edit().putString(WeatherApi.KEY_URL, server.url).putString(WeatherApi.KEY_TOKEN, "secret")
                .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).putBoolean(PrivacyConsent.KEY, true)
                .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 52.52f).putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 13.4f)
                .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).commit()

            // The home screen's weather is pro: unpaid, no provider runs and nothing is fetched.
            core.atAGlancePresenter.refreshWidgets()
            // Runs posted main-thread work, so any fetch the refresh scheduled would already have
            // reached the server.
            ShadowLooper.idleMainLooper()
            assertNull(core.atAGlancePresenter.getWeather())
            assertTrue(server.requests.isEmpty())

            val data = runBlocking { core.weatherApi.calculateNewWeather(WeatherProvider.Coordinates(52.52f, 13.4f)) }!!
            // The first item of the recorded pair is the latitude. It is compared within 0.001
            // because it started as a Float.
            assertEquals(52.52, server.requests.single().first, 0.001)
            assertEquals("21°", data.preview(System.currentTimeMillis())!!.displayTemperature)
            assertEquals(23f, data.days.dataPoints.single().temperatureMax)

            // No forecast for the place is no data; a refused token is an error that retrying will not mend.
            assertNull(runBlocking { core.weatherApi.calculateNewWeather(WeatherProvider.Coordinates(10f, 10f)) })
            core.preferences.edit().putString(WeatherApi.KEY_TOKEN, "stolen").commit()
            val refused = runCatching { runBlocking { core.weatherApi.calculateNewWeather(WeatherProvider.Coordinates(52.52f, 13.4f)) } }
            // The cast fails the test if nothing was thrown or the exception was of another type.
            assertFalse((refused.exceptionOrNull() as ServerConnectionException).retryable)
        }
    }
}
