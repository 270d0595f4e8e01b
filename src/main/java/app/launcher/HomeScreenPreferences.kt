/*
 * Builds the home-screen features sub-screen of the settings UI and handles the taps and toggles
 * on the entries it creates. buildScreen assembles a nested PreferenceScreen tree, keeps
 * references to a few entries in nullable fields, and fills their summaries before adding the
 * finished screen to the caller's builder. Later, the update and sync methods rewrite those
 * summaries or checked states and request a rebind. Entries registered with this object as click
 * listener are routed by key through onClick, and only the notification-dots switch reaches
 * onCheckedChanged. Other switches send their changes to the SettingsController instead.
 */
package app.launcher

import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.dialog.ItemSelectionDialog
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.RootUtils
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import dralalio.launcher.util.getDensity
import dralalio.launcher.weather.WeatherProvider
import dralalio.launcher.settings.setDividerVisible
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter.ViewHolder
import de.Maxr1998.modernpreferences.preferences.CategoryHeader
import de.Maxr1998.modernpreferences.preferences.ImagePreference
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

/**
 * Preference group for the home screen.
 */
class HomeScreenPreferences(
    private val settings: SettingsController
) : TwoStatePreference.OnCheckedChangeListener, Preference.OnClickListener {

    /**
     * Shorthand for settings.launcher, which supplies preferences, presenters, managers and the
     * dialog manager to every method below.
     */
    private val core: LauncherCore = settings.launcher

    /**
     * These fields stay null until buildScreen assigns them. The weather ones also stay null when
     * the weather sub-screen is not built, and sesamePref stays null when
     * DeviceState.isSesameSupported is false.
     */
    private var weatherLocationPref: Preference? = null
    private var temperatureUnitsPref: Preference? = null
    private var sesamePref: SwitchPreference? = null
    private var mediaPlayerPref: SwitchPreference? = null
    private var calendarEventsPref: Preference? = null

    /**
     * Reads CALENDAR_EVENTS_ENABLED, which defaults to false, to pick one of two summary strings.
     * The !! means buildScreen must have run first, or this throws.
     */
    fun updateCalendarEventsSummary() {
        val enabled = core.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
        calendarEventsPref!!.summaryRes = if (enabled) R.string.background_color_dark else R.string.background_color_light
        calendarEventsPref!!.requestRebind()
    }

    /**
     * Copies the live integration state onto the switch and rebinds only when the two differ. The
     * switch is not persistent, so this is how it catches up with changes made elsewhere. Call it
     * only after buildScreen has run on a device where sesamePref was created.
     */
    fun syncSesamePref() {
        val enabled = core.sesameIntegration.isIntegrationEnabled
        if (sesamePref!!.checked != enabled) {
            sesamePref!!.checked = enabled
            sesamePref!!.requestRebind()
        }
    }

    /**
     * Safe-call, so this does nothing when the weather sub-screen was not built because the user
     * was not pro at build time.
     */
    fun updateWeatherUnitSummary() {
        temperatureUnitsPref?.apply {
            summaryRes = (
                if (WeatherProvider.isMetric(core.preferences)) {
                    R.string.weather_unit_metric
                } else {
                    R.string.weather_unit_imperial
                }
            )
            requestRebind()
        }
    }

    /**
     * Everything goes into one nested builder, which is built and appended to rootBuilder once at
     * the end. The three summary updates run inside it after the tracked entries have been
     * assigned.
     */
    fun buildScreen(rootBuilder: PreferenceScreen.Builder) {
        // Empty keys are used for the nested screens throughout. Entries are identified by the
        // keys of their children.
        PreferenceScreen.Builder(rootBuilder, "").also {
            it.titleRes = R.string.pref_category_features
            it.summaryRes = R.string.pref_category_features_summary
            it.iconRes = R.drawable.ic_round_star_border_24px
            it.collapseIcon = true

            it += CategoryHeader("KEY_FEATURES_CATEGORY_HOME").also { p ->
                p.titleRes = R.string.pref_category_features_home
            }

            // Home widget sub-screen: calendar, weather, battery, widgets, media player, clock and
            // moving the widget.
            it += PreferenceScreen.Builder(it, "").also { psb ->
                psb.titleRes = R.string.pref_category_home_widget
                psb.summaryRes = R.string.pref_category_home_widget_summary
                psb.iconRes = R.drawable.ic_outline_at_a_glance_24dp
                psb.collapseIcon = true
                psb.setDividerVisible(true)

                // Pro state is read once, at build time. If it changes while this screen exists,
                // the weather section keeps the form it was built with.
                val weatherActive = core.purchaseModel.getState().isPro

                // Calendar
                psb += PreferenceScreen.Builder(psb, "").also { calBuilder ->
                    calBuilder.titleRes = R.string.pref_home_widget_calendar
                    calBuilder.iconRes = R.drawable.ic_outline_calendar_24dp
                    calBuilder.setDividerVisible(true)
                    calBuilder.collapseIcon = true

                    // Taps land in onClick, which republishes the at-a-glance info.
                    calBuilder += SwitchPreference("dralalio.launcher.key.SHOW_CALENDAR").also { p ->
                        p.titleRes = R.string.pref_show_date
                        p.summaryRes = R.string.pref_calendar_agenda_launch_tip_short
                        p.defaultValue = true
                        p.clickListener = this@HomeScreenPreferences
                    }

                    // Stored so updateCalendarEventsSummary can rewrite its summary. It is a plain
                    // Preference, so its onClick branch only refreshes widgets.
                    calendarEventsPref = Preference("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED").also { p ->
                        p.titleRes = R.string.pref_calendar_home_events
                        p.badgeRes = R.string.pro_badge
                        p.iconRes = R.drawable.ic_event_24dp
                        p.clickListener = this@HomeScreenPreferences
                    }
                    calBuilder += calendarEventsPref!!

                    // onClick runs the filter selection only inside settings.runIfPro.
                    calBuilder += Preference("KEY_CALENDAR_FILTER").also { p ->
                        p.titleRes = R.string.pref_calendar_filter
                        p.badgeRes = R.string.pro_badge
                        p.iconRes = R.drawable.ic_filter_alt_24px
                        p.clickListener = this@HomeScreenPreferences
                    }
                }.build()

                // Weather
                if (weatherActive) {
                    psb += PreferenceScreen.Builder(psb, "").also { weatherBuilder ->
                        weatherBuilder.titleRes = R.string.pref_weather
                        weatherBuilder.iconRes = R.drawable.ic_outline_filter_drama_24dp
                        weatherBuilder.badgeRes = R.string.pro_badge
                        weatherBuilder.setDividerVisible(true)
                        weatherBuilder.collapseIcon = true

                        // Its listener is the settings controller, so toggling it never reaches
                        // this class's onCheckedChanged.
                        weatherBuilder += SwitchPreference("dralalio.launcher.key.WEATHER_ENABLED").also { p ->
                            p.titleRes = R.string.pref_weather
                            p.checkedChangeListener = settings
                        }

                        // Its summary is filled by updateWeatherLocationSummary, and its tap
                        // enqueues OPEN_LOCATION_CHOOSER.
                        weatherLocationPref = Preference("key_weather_location").also { p ->
                            p.titleRes = R.string.pref_weather_location
                            p.iconRes = R.drawable.ic_outline_location_on_24px
                            p.clickListener = this@HomeScreenPreferences
                        }
                        weatherBuilder += weatherLocationPref!!

                        // The dependency ties this entry's enabled state to the WEATHER_ENABLED
                        // switch above. Its summary comes from updateWeatherUnitSummary.
                        temperatureUnitsPref = Preference("key_temperature_units").also { p ->
                            p.titleRes = R.string.pref_weather_units
                            p.clickListener = this@HomeScreenPreferences
                            p.iconRes = R.drawable.ic_straighten_24px
                            p.dependency = "dralalio.launcher.key.WEATHER_ENABLED"
                        }
                        weatherBuilder += temperatureUnitsPref!!

                        weatherBuilder += ImagePreference("key_weather_powered_by").also { p ->
                            p.imageRes = R.mipmap.powered_by_dark_sky
                            // The height cap is 36 dp converted to pixels. For example, a density
                            // of 2.75 gives 36 × 2.75 = 99 px, truncated by toInt.
                            p.maxImageHeight = (36 * getDensity(settings.launcher.context)).toInt()
                            p.clickListener = this@HomeScreenPreferences
                        }
                    }.build()
                } else {
                    // Placeholder shown instead of the weather sub-screen. Its key has its own
                    // branch in onClick.
                    psb += Preference("key_weather_locked").also { p ->
                        p.titleRes = R.string.pref_weather
                        p.iconRes = R.drawable.ic_outline_filter_drama_24dp
                        p.badgeRes = R.string.pro_badge
                        psb.setDividerVisible(true)

                        p.clickListener = this@HomeScreenPreferences
                    }
                }

                // Other
                psb += SwitchPreference("dralalio.launcher.key.SHOW_BATTERY").also { p ->
                    p.titleRes = R.string.pref_show_battery
                    p.badgeRes = R.string.pro_badge
                    p.iconRes = R.drawable.ic_outline_battery_24dp
                    p.checkedChangeListener = settings
                }
                psb += Preference("key_widgets").also { p ->
                    p.titleRes = core.widgetManager.getAddLabelRes()
                    p.iconRes = R.drawable.ic_outline_widgets_24px

                    p.clickListener = this@HomeScreenPreferences
                }

                // Kept in a field because onCheckedChanged for NOTIFICATION_DOTS writes its
                // checked state. The dependency disables it while that switch is off, and the
                // library then shows the disabled summary.
                mediaPlayerPref = SwitchPreference("dralalio.launcher.key.SHOW_MEDIA_PLAYER").also { p ->
                    p.defaultValue = true
                    p.titleRes = R.string.pref_media_player
                    p.summaryRes = R.string.pref_media_player_summary
                    p.summaryDisabledRes = R.string.pref_media_player_summary_disabled
                    p.iconRes = R.drawable.ic_outline_play_circle_24dp
                    p.dependency = "dralalio.launcher.key.NOTIFICATION_DOTS"
                }
                psb += mediaPlayerPref!!

                psb += SwitchPreference("dralalio.launcher.key.SHOW_CLOCK").also { p ->
                    p.titleRes = R.string.pref_show_clock
                    p.defaultValue = true

                    p.clickListener = this@HomeScreenPreferences
                }

                psb += Preference("KEY_MOVE_HOME_WIDGET").also { p ->
                    p.titleRes = R.string.pref_move_home_widget
                    p.clickListener = this@HomeScreenPreferences
                }
            }.build()

            // Its tap only records the key in settings.pendingKeys. The same happens for the
            // widgets, hidden apps, shortcut and move-widget entries.
            it += Preference("KEY_EDIT_MEDIA").also { p ->
                p.titleRes = R.string.category_music_v2
                p.summaryRes = R.string.app_options_music_summary
                p.iconRes = R.drawable.ic_outline_music_note_24px
                p.badgeRes = R.string.pro_badge
                p.clickListener = this@HomeScreenPreferences
            }

            // Tapping it asks the usage manager to recompute most-used apps, the same call that
            // SMART_SORT makes.
            it += SwitchPreference("dralalio.launcher.key.SHOW_MOST_USED_APPS").also { p ->
                p.defaultValue = true
                p.titleRes = R.string.pref_show_most_used
                p.summaryRes = R.string.app_options_suggestions_add_summary
                p.iconRes = R.drawable.ic_outline_clock_24dp

                p.clickListener = this@HomeScreenPreferences
            }

            it += SwitchPreference("dralalio.launcher.key.GOOGLE_BUTTON").also { p ->
                p.titleRes = R.string.pref_google_button
                p.summaryRes = R.string.pref_google_button_summary

                p.checkedChangeListener = settings
            }

            it += SwitchPreference("dralalio.launcher.key.HOME_SEARCH").also { p ->
                p.titleRes = R.string.pref_home_search
            }

            it += CategoryHeader("KEY_FEATURES_CATEGORY_GENERAL").also { p ->
                p.titleRes = R.string.pref_category_features_misc
            }

            // This is the only entry that routes its checked changes to this class.
            // mediaPlayerPref must already be assigned, and it is, because it is built earlier in
            // this method.
            it += SwitchPreference("dralalio.launcher.key.NOTIFICATION_DOTS").also { p ->
                p.defaultValue = true
                p.titleRes = R.string.pref_notifications
                p.iconRes = R.drawable.ic_outline_message_24dp

                p.checkedChangeListener = this@HomeScreenPreferences
            }

            it += Preference("key_hidden_apps").also { p ->
                p.titleRes = R.string.category_blacklist
                p.iconRes = R.drawable.ic_outline_eye_crossed_24dp
                p.clickListener = this@HomeScreenPreferences
            }

            it += Preference("key_add_shortcut").also { p ->
                p.titleRes = R.string.pref_add_shortcut
                p.iconRes = R.drawable.ic_outline_link_24dp
                p.clickListener = this@HomeScreenPreferences
            }

            // The lock-screen switch appears only when the lock-screen manager reports it needs
            // the workaround.
            if (core.lockScreenManager.needsWorkaround()) {
                it += SwitchPreference("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED").also { p ->
                    p.titleRes = R.string.pref_lock_screen_implementation

                    val context = core.context
                    val description = context.getString(R.string.pref_lock_screen_implementation_summary)
                    // Without root, the concatenation_dot format joins the root-required notice in
                    // front of the description. With root, the description is shown alone.
                    val descriptionText = if (!RootUtils.hasRoot()) {
                        core.context.getString(R.string.concatenation_dot, context.getString(R.string.root_required), description)
                    } else {
                        description
                    }
                    p.summary = descriptionText

                    p.iconRes = R.drawable.ic_outline_power_settings_24dp
                    p.badgeRes = R.string.pro_badge

                    p.checkedChangeListener = this@HomeScreenPreferences.settings
                }
            }

            if (DeviceState.isSesameSupported) {
                // Created only on supported devices. That is why syncSesamePref's !! depends on
                // this branch having run.
                sesamePref = SwitchPreference("KEY_SESAME").also { p ->
                    p.titleRes = R.string.pref_sesame_integration
                    p.summaryRes = R.string.pref_sesame_integration_summary

                    p.iconRes = R.drawable.ic_outline_sesame_24dp
                    p.checkedChangeListener = this@HomeScreenPreferences.settings
                    // Not persisted, so its default is seeded from the live integration state each
                    // time the screen is built.
                    p.persistent = false
                    p.defaultValue = core.sesameIntegration.isIntegrationEnabled
                    p.badgeRes = R.string.pro_badge
                }
                it += sesamePref!!
            }

            it += SwitchPreference("dralalio.launcher.key.SMART_SORT").also { p ->
                p.defaultValue = true
                p.titleRes = R.string.pref_smart_sort
                p.summaryRes = R.string.pref_smart_sort_summary

                p.clickListener = this@HomeScreenPreferences
            }

            it += CategoryHeader("KEY_FEATURES_CATEGORY_TIPS").also { p ->
                p.titleRes = R.string.pref_tips
            }

            // The gesture navigation tip is added only on API level 29 or higher.
            if (SdkLevels.hasApi29) {
                it += Preference("KEY_GESTURE_NAVIGATION").also { p ->
                    p.titleRes = R.string.dialog_gesture_navigation_title
                    p.iconRes = R.drawable.ic_touch_app_24dp
                    p.clickListener = this@HomeScreenPreferences
                }
            }

            it += Preference("KEY_FOLDER_REPLACEMENT").also { p ->
                p.titleRes = R.string.dialog_folder_replacement_title
                p.iconRes = R.drawable.ic_folder_24dp
                p.clickListener = this@HomeScreenPreferences
            }

            // These run after every tracked field is assigned, so summaries are in place before
            // the screen is first shown. The two weather calls are no-ops when the weather entries
            // were not built.
            updateWeatherUnitSummary()
            updateWeatherLocationSummary()
            updateCalendarEventsSummary()
        }.build().also { screen -> rootBuilder += screen }
    }

    /**
     * Replaces the summary with WeatherProvider.statusText(core). As with the unit summary, it
     * does nothing without the weather sub-screen.
     */
    fun updateWeatherLocationSummary() {
        weatherLocationPref?.apply {
            summary = WeatherProvider.statusText(core)
            requestRebind()
        }
    }

    /**
     * Each key that buildScreen registers with this listener has a branch here, and every branch
     * returns false. A key with no branch falls through to SwitchCaseException.
     */
    override fun onClick(preference: Preference, holder: ViewHolder): Boolean {
        when (preference.key) {
            "key_widgets" -> {
                settings.pendingKeys.add(preference.key)
                return false
            }
            "dralalio.launcher.key.SHOW_CALENDAR" -> {
                core.atAGlancePresenter.publishInfo()
                return false
            }
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> {
                core.atAGlancePresenter.refreshWidgets()
                return false
            }
            "KEY_CALENDAR_FILTER" -> {
                settings.runIfPro {
                    core.calendarIntents.showCalendarFilterSelection()
                }
                return false
            }
            "key_weather_location" -> {
                // Navigation is queued through settings.navigator rather than performed here.
                settings.navigator.enqueue(HomeAction.OPEN_LOCATION_CHOOSER)
                return false
            }
            "key_temperature_units" -> {
                // The current unit is captured when the dialog opens. The selection listener
                // compares against this snapshot, not a fresh read.
                val isMetric = WeatherProvider.isMetric(core.preferences)

                core.dialogManager.show(ItemSelectionDialog<Boolean>(core) {
                    setTitleRes(R.string.pref_weather_units)

                    addRadioButton(value = true, titleRes = R.string.weather_unit_metric)
                    addRadioButton(value = false, titleRes = R.string.weather_unit_imperial)

                    // Pre-selects the radio button matching the snapshot: true for metric, false
                    // for imperial.
                    updateSelection(isMetric)

                    setSelectionListener(dismissOnSelect = true) { selection ->
                        require(selection.size == 1)
                        // With single-choice radio buttons the selection should hold exactly one
                        // value, and require throws IllegalArgumentException otherwise. For
                        // example, with metric current and imperial picked, newSelection is false
                        // and false is written.
                        val newSelection = selection.first()

                        // Update preference
                        if (isMetric != newSelection) {
                            // Written only when the choice differs from the snapshot, so picking
                            // the current unit leaves preferences untouched.
                            core.preferences.edit {
                                putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", newSelection)
                            }
                        }
                    }
                })
                return false
            }
            "KEY_CALENDAR_LOCKED" -> {
                settings.navigator.enqueue(HomeAction.LAUNCH_PRO_UPGRADE)
                return false
            }
            "key_weather_locked" -> {
                settings.navigator.enqueue(HomeAction.LAUNCH_PRO_UPGRADE)
                return false
            }
            "key_hidden_apps" -> {
                settings.pendingKeys.add(preference.key)
                return false
            }
            "dralalio.launcher.key.SMART_SORT" -> {
                // Re-sorting changes which apps count as most used, so the list is recomputed.
                core.usageManager.updateMostUsedApps()
                return false
            }
            "dralalio.launcher.key.SHOW_AM_PM" -> {
                core.clockPresenter.loadFormats()
                core.atAGlancePresenter.publishInfo()
                return false
            }
            "key_weather_powered_by" -> {
                WebLinkOpener.openUrlFromView(settings.launcher.context, "https://darksky.net/poweredby/", holder.itemView)
                return false
            }
            "dralalio.launcher.key.SHOW_CLOCK" -> {
                // Clock formats are reloaded first and the at-a-glance info is published
                // afterwards, in the same order as the SHOW_AM_PM branch.
                core.clockPresenter.loadFormats()
                core.atAGlancePresenter.publishInfo()
                return false
            }
            "key_add_shortcut" -> {
                settings.pendingKeys.add(preference.key)
                return false
            }
            "KEY_MOVE_HOME_WIDGET" -> {
                settings.pendingKeys.add(preference.key)
                return false
            }
            "KEY_GESTURE_NAVIGATION" -> {
                // Shows an explanatory dialog. The neutral button opens a help page, and the
                // positive button dismisses through the dialog manager with false.
                core.dialogManager.show(ConfigurableDialogItem(core) {
                    setTitle(R.string.dialog_gesture_navigation_title)
                    setMessage(R.string.dialog_gesture_navigation_message)
                    setNeutral(R.string.button_more) { dialog, _ ->
                        WebLinkOpener.openUrl(dialog.context, "https://docs.example/article/7-gesture-navigation")
                    }
                    setPositiveButton(R.string.button_cancel) { _, _ -> core.dialogManager.dismiss(false) }
                })
                return false
            }
            "KEY_FOLDER_REPLACEMENT" -> {
                WebLinkOpener.openUrl(core.context, "https://docs.example/article/38-folders")
                return false
            }
            "dralalio.launcher.key.SHOW_MOST_USED_APPS" -> {
                core.usageManager.updateMostUsedApps()
                return false
            }
            "KEY_EDIT_MEDIA" -> {
                settings.pendingKeys.add(preference.key)
                return false
            }
        }
        // Reached only when no branch matched and returned.
        throw SwitchCaseException(preference.key)
    }

    /**
     * Only the NOTIFICATION_DOTS switch registers this listener. Any other key throws
     * SwitchCaseException.
     */
    override fun onCheckedChanged(preference: TwoStatePreference, holder: ViewHolder?, newValue: Boolean): Boolean {
        when (preference.key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                // Mirrors the new dots value onto the media player switch, which also depends on
                // that key. Returning true lets the dots switch take the new value.
                mediaPlayerPref!!.checked = newValue
                return true
            }
        }
        throw SwitchCaseException(preference.key)
    }
}
