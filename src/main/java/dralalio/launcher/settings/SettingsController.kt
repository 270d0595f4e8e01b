package dralalio.launcher.settings

import android.content.SharedPreferences
import app.Destination
import app.launcher.HomeScreenPreferences
import app.launcher.LooksSettingsScreen
import app.PreferenceDsl
import app.PreferenceScreen
import app.SearchSettings
import app.launcher.SettingsClickHandler
import app.TogglePreference
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.ActionHelper
import dralalio.launcher.util.CallbackRegistry
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import de.Maxr1998.modernpreferences.preferences.TcgnImCUG9Arn6y7Yv8F
import java.lang.ref.WeakReference

internal class SettingsController(val launcher: LauncherCore) : TogglePreference.ClickListener, TcgnImCUG9Arn6y7Yv8F.ZvZvW46rzd5TMw,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private val prefs: SharedPreferences = launcher.preferences
    val pendingKeys = CallbackRegistry<String>()
    val navigator = ActionHelper()
    private val homeSettings = HomeScreenPreferences(this)
    val themeSettings = LooksSettingsScreen(this)
    private val searchSettings = SearchSettings(this)
    private val weatherSettings = SettingsClickHandler(this)
    /**
     * The settings objects above must be declared first, because property initializers run top to
     * bottom and this block calls into them. The order of the build calls sets the order of
     * entries on the screen.
     */
    val preferenceScreen = PreferenceScreen().apply {
        val ppb = PreferenceDsl.Builder(launcher.context).apply {
            setHeaderEnabled(false)
        }

        homeSettings.buildScreen(ppb)
        themeSettings.buildScreen(ppb)

        // Add upgrade to pro button
        val proPref = TogglePreference("KEY_NIAGARA_PRO").apply {
            // The title is picked once, at construction, so a later pro purchase is not reflected
            // until the screen is rebuilt.
            title = when {
                launcher.appComponent.fileUtils.isPro() -> R.string.purchase_pro_title
                else -> R.string.upgrade_to_pro
            }
            scope = launcher.appComponent.appScope
            icon = R.drawable.ic_outline_niagara
            clickListener = this@SettingsController
        }
        ppb.add(proPref)

        val helpPref = TogglePreference("key_help").apply {
            title = R.string.pref_category_help
            icon = R.drawable.ic_help_24dp
            clickListener = this@SettingsController
        }
        ppb.add(helpPref)

        searchSettings.buildScreen(ppb)
        weatherSettings.buildPreferences(ppb)
        populate(ppb.build())
    }

    /**
     * This runs after preferenceScreen is built, so change callbacks never reach half-built
     * settings objects.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    // Wraps pro-only preferences, navigating to the upgrade screen if the user is not a pro user.
    fun runIfPro(action: () -> Unit = {}) = if (launcher.appComponent.fileUtils.isPro()) {
        action()
        true
    } else {
        navigator.navigate(Destination.LAUNCH_PRO_UPGRADE)
        false
    }

    override fun onClick(preference: TogglePreference, screen: PreferenceScreen.Screen): Boolean {
        return when (preference.key) {
            "KEY_NIAGARA_PRO" -> {
                navigator.navigate(Destination.LAUNCH_PRO_UPGRADE)
                false
            }
            "key_custom_category", "key_new_year" -> {
                // Both keys go to the same registry, so listeners tell them apart by the
                // dispatched key.
                pendingKeys.dispatch(preference.key)
                false
            }
            "key_help" -> {
                WebLinkOpener.Browser.openUrl(launcher.context, "https://help.example")
                false
            }
            else -> throw SwitchCaseException(preference.key)
        }
    }

    fun refreshTheme() {
        themeSettings.refreshFontSummary()
    }

    fun refreshHome() {
        homeSettings.syncSesamePref()
    }

    override fun oQ2hYb6HQ6x2WjM4rv(preference: TcgnImCUG9Arn6y7Yv8F, screen: PreferenceScreen.Screen, newValue: Boolean): Boolean {
        val logMessage = "New value: $newValue"
        // Each branch's Boolean goes back to the toggle listener. The runIfPro branches return
        // false and open the upgrade screen for non-pro users.
        return when (preference.FB27VZ1p5iG8W()) {
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> {
                launcher.calendarComponent.refreshEvents()
                false
            }
            "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED" -> {
                runIfPro()
            }
            "dralalio.launcher.key.SHOW_BATTERY" -> {
                runIfPro()
            }
            "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME" -> {
                launcher.scrollbarController.setHiddenInHome(newValue)
                true
            }
            "dralalio.launcher.key.HIDE_STATUS_BAR" -> {
                runIfPro()
            }
            "dralalio.launcher.key.WEATHER_ENABLED" -> {
                true
            }
            "KEY_SESAME" -> {
                // The preference is passed through a WeakReference so the store does not keep it
                // alive.
                launcher.sharedStore.setSesameEnabled(newValue, WeakReference(preference))
            }
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                // The key is dispatched only when the toggle is switched on, while the analytics
                // event is logged for both states.
                if (newValue)
                    pendingKeys.dispatch("dralalio.launcher.key.GOOGLE_BUTTON")
                launcher.analytics.logEvent(if (newValue) "google_button_enabled" else "google_button_disabled")
                true
            }
            else -> throw SwitchCaseException(preference.FB27VZ1p5iG8W())
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // The key can be null, and null or unlisted keys are ignored.
        when (key) {
            "dralalio.launcher.key.WEATHER_LOCATION_NAME", "dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC" -> homeSettings.updateWeatherLocationSummary()
            "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                themeSettings.refreshDarkTextMode()
                // The dark text mode refresh runs before the dispatch, so listeners see the
                // updated state.
                themeSettings.changedKeys.dispatch("dralalio.launcher.key.DARK_TEXT_MODE")
            }
            "dralalio.launcher.key.ICON_PACK_LABEL" -> themeSettings.refreshIconPackSummary()
            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> themeSettings.changedKeys.dispatch("dralalio.launcher.key.ICON_PACK_PACKAGE")
            "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", "dralalio.launcher.key.DARK_BACKGROUND_MODE" -> themeSettings.refreshColorModeSummary()
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> homeSettings.refreshCalendarEvents()
            "dralalio.launcher.key.USE_METRIC_UNITS" -> homeSettings.updateWeatherUnitSummary()
        }
    }

    /**
     * This pairs with the registration in init. Without it, callbacks keep arriving after this
     * controller is done.
     */
    fun unregisterPrefListener() = launcher.preferences.unregisterOnSharedPreferenceChangeListener(this)
}
