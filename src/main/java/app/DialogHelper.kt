package app

import android.app.Activity
import app.launcher.AnswerButton
import app.launcher.PromptKind
import app.launcher.PurchaseCallbacks
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.weather.WeatherProvider

/**
 * What the settings' dialogs need from the launcher: the weather provider of the glance header,
 * null while weather is turned off.
 */
class DialogHelper(private val core: LauncherCore) {
    /**
     * Read again on every access, so it follows weather being turned on or off.
     */
    val weatherProvider: WeatherProvider?
        get() = core.atAGlancePresenter.getWeather()

    /**
     * The home screen's prompt to set the weather location: put up while weather is on and has no
     * location, taken down otherwise. Its button opens the location dialog.
     */
    fun showLocationEntry(kind: PromptKind) = core.sesameManager.refresh(kind, locationPrompt)

    /**
     * One instance, so each refresh hands the manager the same prompt callbacks.
     */
    private val locationPrompt = object : PurchaseCallbacks {
        // Ignores the kind asked for; the prompt applies whenever weather needs a location.
        override fun accepts(upgradeOption: PromptKind) = WeatherProvider.needsLocation(core)

        // The location dialog needs an activity; from another context, or with weather off, the
        // tap does nothing.
        override fun resolve(context: AnswerButton.AnswerButtonContext) = AnswerButton(context,
            R.string.pref_weather_location_summary_none, buttonRes = R.string.pref_weather_location,
            iconRes = R.drawable.ic_outline_weather_partly_cloudy) { _, view ->
            (view.context as? Activity)?.let { weatherProvider?.showLocationDialog(it) }
        }
    }
}
