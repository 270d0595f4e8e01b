package app

import dralalio.launcher.core.LauncherCore
import dralalio.launcher.weather.WeatherProvider

/**
 * What the settings' dialogs need from the launcher: the weather provider of the glance header,
 * null while weather is turned off.
 */
class DialogHelper(private val core: LauncherCore) {
    val weatherProvider: WeatherProvider?
        get() = core.sharedStore.getWeather()
}
