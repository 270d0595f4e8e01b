/*
 * Runs the launcher's at-a-glance header without a pro purchase. A frame event starts the clock,
 * and its time and date are compared with the system clock. The weather and calendar settings are
 * then switched on with privacy consent, yet the presenter still gives no weather and an empty
 * info. Terminating the application then leaves no receiver for the time-tick broadcast.
 */
package app.launcher

import android.content.Intent
import android.provider.Settings
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.PrivacyConsent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AtAGlancePresenterTest {

    @Test
    fun headerShowsTimeAndDateWhileWeatherAndCalendarStayLockedWithoutPro() {
        val context = RuntimeEnvironment.getApplication()
        // The 24-hour setting makes the clock's text comparable with the HH:mm pattern below.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        fun now(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(Calendar.getInstance().time)

        // The home screen's frames start the clock.
        val before = now("HH:mm")
        core.eventBus.notifyFrame(System.currentTimeMillis())
        val time = core.clockPresenter.currentText.toString()
        // The minute may turn between the two reads, so either time counts.
        assertTrue(time, time == before || time == now("HH:mm"))
        val date = core.clockPresenter.getDateText().toString()
        // The date is checked only for the day's short name and day number, not for a full format.
        assertTrue(date, date.contains(now("EEE")) && date.contains(now("d")))

        // Weather and calendar events in the header are pro features: turned on and consented, they stay off unpaid.
        assertFalse(core.purchaseModel.getState().isPro)
        core.preferences.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true)
            .putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).putBoolean(PrivacyConsent.KEY, true).commit()
        core.atAGlancePresenter.refreshWidgets()
        assertNull(core.atAGlancePresenter.getWeather())
        // All three parts of the info are null with both features on, since the purchase state is
        // not pro.
        assertEquals(AtAGlancePresenter.AtAGlanceInfo(null, null, null), core.atAGlancePresenter.getInfo())

        // The application ends: the clock no longer takes the time broadcasts.
        (context as LauncherApplication).onTerminate()
        assertTrue(shadowOf(context).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) })
    }
}
