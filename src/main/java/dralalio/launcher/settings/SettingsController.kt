/*
 * Builds the launcher's settings list and routes its clicks, switch toggles and stored-preference
 * changes to the matching settings sections or launcher parts. Construction assembles one
 * PreferencesAdapter from the home, looks, search and advanced sections plus a pro entry and a
 * help entry. The init block then registers the controller as a SharedPreferences listener, which
 * stays active until unregisterPrefListener is called. Clicks and toggles dispatch on the
 * preference key, and pro-only toggles pass through runIfPro, which either runs the action or
 * queues the upgrade screen on navigator.
 */
package dralalio.launcher.settings

import android.content.SharedPreferences
import app.launcher.HomeAction
import app.launcher.HomeScreenPreferences
import app.launcher.LooksSettingsScreen
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import app.launcher.SearchSettings
import app.launcher.SettingsClickHandler
import de.Maxr1998.modernpreferences.Preference
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.ActionHelper
import dralalio.launcher.util.CallbackRegistry
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import de.Maxr1998.modernpreferences.PreferencesAdapter.ViewHolder
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import java.lang.ref.WeakReference

class SettingsController(val launcher: LauncherCore) : Preference.OnClickListener, TwoStatePreference.OnCheckedChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private val prefs: SharedPreferences = launcher.preferences
    /**
     * Carries keys out of this controller: the custom-category and new-year clicks, and turning
     * the Google button on.
     */
    val pendingKeys = CallbackRegistry<String>()
    val navigator = ActionHelper()
    private val homeSettings = HomeScreenPreferences(this)
    val themeSettings = LooksSettingsScreen(this)
    private val searchSettings = SearchSettings(this)
    private val advancedSettings = SettingsClickHandler(this)
    val preferenceScreen = PreferencesAdapter().apply {
        val ppb = PreferenceScreen.Builder(launcher.context).apply {
            setHeaderEnabled(false)
        }

        // The call order fixes the on-screen order: home, looks, pro entry, help, search, then
        // advanced.
        homeSettings.buildScreen(ppb)
        themeSettings.buildScreen(ppb)

        // Add upgrade to pro button
        val proPref = Preference("KEY_NIAGARA_PRO").apply {
            // Read once when the adapter is built, so a later purchase does not retitle this entry
            // until it is rebuilt.
            titleRes = when {
                launcher.purchaseModel.getState().isPro -> R.string.purchase_pro_title
                else -> R.string.upgrade_to_pro
            }
            // Nothing is stored in SharedPreferences under this key; it acts only as a button.
            persistent = false
            iconRes = R.drawable.ic_outline_niagara
            clickListener = this@SettingsController
        }
        ppb.addPreferenceItem(proPref)

        val helpPref = Preference("key_help").apply {
            titleRes = R.string.pref_category_help
            iconRes = R.drawable.ic_help_24dp
            clickListener = this@SettingsController
        }
        ppb.addPreferenceItem(helpPref)

        searchSettings.buildScreen(ppb)
        advancedSettings.buildPreferences(ppb)
        setRootScreen(ppb.build())
    }

    /**
     * Runs after the property initializers above, so the adapter already exists before any change
     * callback can arrive.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /** Starts the launcher core once, so the settings built and clicked find its screens. */
    fun prepare() = launcher.ensureInitialized()

    // Wraps pro-only preferences, navigating to the upgrade screen if the user is not a pro user.
    fun runIfPro(action: () -> Unit = {}) = if (launcher.purchaseModel.getState().isPro) {
        action()
        true
    } else {
        navigator.enqueue(HomeAction.LAUNCH_PRO_UPGRADE)
        false
    }

    /**
     * Every listed key returns false, and any other key throws SwitchCaseException, so a new
     * clickable preference needs a branch here.
     */
    override fun onClick(preference: Preference, holder: ViewHolder): Boolean {
        return when (preference.key) {
            "KEY_NIAGARA_PRO" -> {
                navigator.enqueue(HomeAction.LAUNCH_PRO_UPGRADE)
                false
            }
            "key_custom_category", "key_new_year" -> {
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

    override fun onCheckedChanged(preference: TwoStatePreference, holder: ViewHolder?, newValue: Boolean): Boolean {
        val logMessage = "New value: $newValue"
        // For a non-pro user, toggling SHOW_BATTERY queues the upgrade screen and returns false
        // from runIfPro; a pro user gets true.
        return when (preference.key) {
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> {
                launcher.atAGlancePresenter.refreshWidgets()
                true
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
                // The result comes from the integration itself, and the preference is passed only
                // weakly referenced.
                launcher.sesameIntegration.setIntegrationEnabled(newValue, WeakReference(preference))
            }
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                // Only switching on dispatches the key, but both directions log an analytics
                // event.
                if (newValue)
                    pendingKeys.dispatch("dralalio.launcher.key.GOOGLE_BUTTON")
                launcher.analytics.logEvent(if (newValue) "google_button_enabled" else "google_button_disabled")
                true
            }
            else -> throw SwitchCaseException(preference.key)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null or unlisted key matches no branch and is ignored, unlike the throwing when blocks
        // above.
        when (key) {
            "dralalio.launcher.key.WEATHER_LOCATION_NAME", "dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC" -> homeSettings.updateWeatherLocationSummary()
            "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                themeSettings.refreshOnWallpaperColorSummary()
                // The summary is refreshed before listeners on changedKeys hear of the change.
                themeSettings.changedKeys.dispatch("dralalio.launcher.key.DARK_TEXT_MODE")
            }
            "dralalio.launcher.key.ICON_PACK_LABEL" -> themeSettings.refreshIconPackSummary()
            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> themeSettings.changedKeys.dispatch("dralalio.launcher.key.ICON_PACK_PACKAGE")
            "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", "dralalio.launcher.key.DARK_BACKGROUND_MODE" -> themeSettings.refreshColorModeSummary()
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> homeSettings.updateCalendarEventsSummary()
            "dralalio.launcher.key.USE_METRIC_UNITS" -> homeSettings.updateWeatherUnitSummary()
        }
    }

    /**
     * Call this when the settings are done with, since the registration from init is otherwise
     * never removed.
     */
    fun unregisterPrefListener() = launcher.preferences.unregisterOnSharedPreferenceChangeListener(this)
}
