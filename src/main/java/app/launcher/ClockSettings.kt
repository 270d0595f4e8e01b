package app.launcher

import android.content.SharedPreferences

/** How the clock entry at the top of home is drawn, read from the "show clock" setting. */
class ClockSettings(private val preferences: SharedPreferences) {
    enum class Style { TIME_AND_DATE, DATE_ONLY }

    /**
     * Time and date is the default while the setting was never stored.
     */
    val style: Style
        get() = if (preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)) Style.TIME_AND_DATE else Style.DATE_ONLY
}
