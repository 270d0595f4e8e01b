package app.launcher

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
import android.provider.CalendarContract.Instances
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.PrivacyConsent
import dralalio.launcher.weather.WeatherApi
import dralalio.launcher.weather.WeatherModel
import dralalio.launcher.weather.WeatherServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlanceHeaderTest {

    @Test
    fun headerShowsWeatherAndNextEventForProAndTheirTapsOpenTheWeatherDialogAndTheAgenda() {
        val context = RuntimeEnvironment.getApplication()
        val calendar = Robolectric.setupContentProvider(CalendarIntentsTest.CalendarProvider::class.java, CalendarContract.AUTHORITY)
        // The header reads events only with READ_CALENDAR granted, so it is granted before home
        // starts.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR)
        val start = System.currentTimeMillis() + 3_600_000
        calendar.rows += mapOf(Instances.EVENT_ID to 7L, Instances.TITLE to "Dentist", Instances.BEGIN to start,
            Instances.END to start + 1_800_000, Instances.ALL_DAY to 0)
        // Integer division truncates the current time to the start of its hour, for example
        // 7,300,000 ms becomes 7,200,000 ms.
        val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        // One hourly point at 19.2 degrees is what the header renders as "19°" with metric units.
        val forecast = """{"hours":{"dataPoints":[{"time":$hour,"temperature":19.2,"icon":"rain"}]},
            |"days":{"dataPoints":[{"time":$hour,"temperatureMin":12,"temperatureMax":23,"icon":"rain"}]}}""".trimMargin()
        // The server answers every request with the fixed forecast and is closed when the block
        // ends.
        WeatherServer("secret") { _, _ -> forecast }.use { server ->
            val core = LauncherApplication.getOrCreateLauncherComponent(context)
            // The server URL, token, consent, location and both feature switches must be stored
            // before home starts so the header can request the forecast.
            core.preferences.edit().putString(WeatherApi.KEY_URL, server.url).putString(WeatherApi.KEY_TOKEN, "secret")
                .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).putBoolean(PrivacyConsent.KEY, true)
                .putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", "Berlin")
                .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 52.52f).putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 13.4f)
                .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).commit()
            val root = StartExample.startHome("Calculator")
            // Unpaid, the header shows the date but neither weather nor event.
            assertTrue(Ui.waitFor(root) { Ui.find(root, core.clockPresenter.getDateText().toString()) != null })
            // The event label starts with the title followed by a bullet, and is looked up anew on
            // each call.
            val event = { StartExample.labels(root).firstOrNull { it.startsWith("Dentist •") } }
            // The Elvis chain is null only if neither the temperature nor the event label is on
            // screen.
            assertNull(Ui.find(root, "19°") ?: event())

            // The test's own call sets the purchase state to pro; weather and event then show in the header.
            PurchaseModel::class.java.getDeclaredMethod("updateState", PurchaseModel.PurchaseStatus::class.java)
                .apply { isAccessible = true }.invoke(core.purchaseModel, PurchaseModel.PurchaseStatus(true, false, false, false))
            assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { Ui.find(root, "19°") != null && event() != null })

            Ui.click(root, "19°")
            assertTrue(core.dialogManager.current is WeatherModel)
            assertTrue(Ui.waitFor(root) { Ui.find(root, "Berlin") != null })
            // Back closes the weather dialog so the event can be tapped next.
            core.dialogManager.handleBackPress()

            // The first tap on the event explains the agenda; once answered, the agenda lists the event, which opens in the calendar.
            Ui.click(root, event()!!)
            // The first tap shows an explanation; only after it is confirmed does the next tap
            // open the agenda.
            Ui.click(root, context.getString(R.string.button_okay))
            Ui.click(root, event()!!)
            assertTrue(core.dialogManager.current is CalendarDialogModel)
            Ui.click(root, "Dentist")
            val open = shadowOf(context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals("content://com.android.calendar/events/7", open.dataString)
        }
    }
}
