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
import de.Maxr1998.modernpreferences.preferences.PKtOMbA18wJgGLjsd
import de.Maxr1998.modernpreferences.preferences.TcgnImCUG9Arn6y7Yv8F
import de.Maxr1998.modernpreferences.preferences.ZvZvW46rzd5TMw
import de.Maxr1998.modernpreferences.preferences.vPOaqsQXtsZEIFAi6wqEbxJwZD

/**
 * Preference group for the home screen.
 */
class HomeScreenPreferences(
    private val settings: SettingsController
) : TcgnImCUG9Arn6y7Yv8F.ZvZvW46rzd5TMw, TogglePreference.ClickListener {

    private val core: LauncherCore = settings.launcher

    private var weatherLocationPref: TogglePreference? = null
    private var temperatureUnitsPref: TogglePreference? = null
    private var sesamePref: PKtOMbA18wJgGLjsd? = null
    private var mediaPlayerPref: PKtOMbA18wJgGLjsd? = null
    private var calendarEventsPref: TogglePreference? = null

    /**
     * Call only after buildScreen has run, because calendarEventsPref is always assigned there and
     * is dereferenced with !! here.
     */
    fun updateCalendarEventsSummary() {
        val enabled = core.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
        calendarEventsPref!!.setSummary(if (enabled) R.string.background_color_dark else R.string.background_color_light)
        calendarEventsPref!!.notifyChanged()
    }

    /**
     * sesamePref exists only when DeviceState.isSesameSupported was true during buildScreen;
     * calling this otherwise throws a NullPointerException.
     */
    fun syncSesamePref() {
        val enabled = core.sharedStore.isSesameEnabled
        // The preference is written and redrawn only when the stored flag and the shown state
        // differ.
        if (sesamePref!!.JkiJCUsPPMO6W8IJML() != enabled) {
            sesamePref!!.wYRn609nkzy1Ek(enabled)
            sesamePref!!.notifyChanged()
        }
    }

    /**
     * Safe-call because temperatureUnitsPref stays null when the weather section is replaced by
     * the locked entry.
     */
    fun updateWeatherUnitSummary() {
        temperatureUnitsPref?.apply {
            setSummary(
                if (WeatherProvider.isMetric(core.preferences)) {
                    R.string.weather_unit_metric
                } else {
                    R.string.weather_unit_imperial
                }
            )
            notifyChanged()
        }
    }

    fun buildScreen(rootBuilder: PreferenceScreen.Builder) {
        // Each nested screen builder is created with an empty key and identified by its title.
        PreferenceScreen.Builder(rootBuilder, "").also {
            it.titleRes = R.string.pref_category_features
            it.summaryRes = R.string.pref_category_features_summary
            it.iconRes = R.drawable.ic_round_star_border_24px
            it.isIconSpaceReserved = false

            it += ZvZvW46rzd5TMw("KEY_FEATURES_CATEGORY_HOME").also { p ->
                p.titleRes = R.string.pref_category_features_home
            }

            it += PreferenceScreen.Builder(it, "").also { psb ->
                psb.titleRes = R.string.pref_category_home_widget
                psb.summaryRes = R.string.pref_category_home_widget_summary
                psb.iconRes = R.drawable.ic_outline_at_a_glance_24dp
                psb.isIconSpaceReserved = false
                psb.isDividerVisible = true

                val weatherActive = core.featureAccess.isCalendarEnabled.hasPermission

                // Calendar
                psb += PreferenceScreen.Builder(psb, "").also { calBuilder ->
                    calBuilder.titleRes = R.string.pref_home_widget_calendar
                    calBuilder.iconRes = R.drawable.ic_outline_calendar_24dp
                    calBuilder.isDividerVisible = true
                    calBuilder.isIconSpaceReserved = false

                    calBuilder += PKtOMbA18wJgGLjsd("dralalio.launcher.key.SHOW_CALENDAR").also { p ->
                        p.titleRes = R.string.pref_show_date
                        p.setSummary(R.string.pref_calendar_agenda_launch_tip_short)
                        p.O5gnA7tt8fGICRo3(true)
                        p.setClickListener(this@HomeScreenPreferences)
                    }

                    calendarEventsPref = TogglePreference("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED").also { p ->
                        p.titleRes = R.string.pref_calendar_home_events
                        p.setBadge(R.string.pro_badge)
                        p.iconRes = R.drawable.ic_event_24dp
                        p.setClickListener(this@HomeScreenPreferences)
                    }
                    // Kept in a field so updateCalendarEventsSummary can change its summary after
                    // the screen is built.
                    calBuilder += calendarEventsPref!!

                    calBuilder += TogglePreference("KEY_CALENDAR_FILTER").also { p ->
                        p.titleRes = R.string.pref_calendar_filter
                        p.setBadge(R.string.pro_badge)
                        p.iconRes = R.drawable.ic_filter_alt_24px
                        p.setClickListener(this@HomeScreenPreferences)
                    }
                }.build()

                // Weather
                if (weatherActive) {
                    psb += PreferenceScreen.Builder(psb, "").also { weatherBuilder ->
                        weatherBuilder.titleRes = R.string.pref_weather
                        weatherBuilder.iconRes = R.drawable.ic_outline_filter_drama_24dp
                        weatherBuilder.setBadge(R.string.pro_badge)
                        weatherBuilder.isDividerVisible = true
                        weatherBuilder.isIconSpaceReserved = false

                        weatherBuilder += PKtOMbA18wJgGLjsd("dralalio.launcher.key.WEATHER_ENABLED").also { p ->
                            p.titleRes = R.string.pref_weather
                            p.yqq2iyQUmkBNJnObS(settings)
                        }

                        weatherLocationPref = TogglePreference("key_weather_location").also { p ->
                            p.titleRes = R.string.pref_weather_location
                            p.iconRes = R.drawable.ic_outline_location_on_24px
                            p.setClickListener(this@HomeScreenPreferences)
                        }
                        // Kept in a field so updateWeatherLocationSummary can refresh it later.
                        weatherBuilder += weatherLocationPref!!

                        temperatureUnitsPref = TogglePreference("key_temperature_units").also { p ->
                            p.titleRes = R.string.pref_weather_units
                            p.setClickListener(this@HomeScreenPreferences)
                            p.iconRes = R.drawable.ic_straighten_24px
                            // Tied to the weather enabled key declared just above in this same
                            // section.
                            p.setDependency("dralalio.launcher.key.WEATHER_ENABLED")
                        }
                        // Kept in a field so updateWeatherUnitSummary can refresh it when the unit
                        // changes.
                        weatherBuilder += temperatureUnitsPref!!

                        weatherBuilder += vPOaqsQXtsZEIFAi6wqEbxJwZD("key_weather_powered_by").also { p ->
                            p.QE7dyJjqbrFaBcRsjoA5F93(R.mipmap.powered_by_dark_sky)
                            // The 36 value is scaled by screen density and truncated; at a density
                            // of 2.0 it becomes 72, and at 2.75 it becomes 99.
                            p.f5ozKJ9hRSEKrcl((36 * getDensity(settings.launcher.context())).toInt())
                            p.setClickListener(this@HomeScreenPreferences)
                        }
                    }.build()
                } else {
                    // Stands in for the whole weather section when the check above fails; its
                    // click opens the pro dialog.
                    psb += TogglePreference("key_weather_locked").also { p ->
                        p.titleRes = R.string.pref_weather
                        p.iconRes = R.drawable.ic_outline_filter_drama_24dp
                        p.setBadge(R.string.pro_badge)
                        // This sets the divider on the parent builder, not on the locked entry
                        // itself.
                        psb.isDividerVisible = true

                        p.setClickListener(this@HomeScreenPreferences)
                    }
                }

                // Other
                psb += PKtOMbA18wJgGLjsd("dralalio.launcher.key.SHOW_BATTERY").also { p ->
                    p.titleRes = R.string.pref_show_battery
                    p.setBadge(R.string.pro_badge)
                    p.iconRes = R.drawable.ic_outline_battery_24dp
                    p.yqq2iyQUmkBNJnObS(settings)
                }
                psb += TogglePreference("key_widgets").also { p ->
                    p.titleRes = core.widgetHost.getWidgetsTitle()
                    p.iconRes = R.drawable.ic_outline_widgets_24px

                    p.setClickListener(this@HomeScreenPreferences)
                }

                mediaPlayerPref = PKtOMbA18wJgGLjsd("dralalio.launcher.key.SHOW_MEDIA_PLAYER").also { p ->
                    p.O5gnA7tt8fGICRo3(true)
                    p.titleRes = R.string.pref_media_player
                    p.setSummary(R.string.pref_media_player_summary)
                    p.GUWxF7fPaB0I7KW(R.string.pref_media_player_summary_disabled)
                    p.iconRes = R.drawable.ic_outline_play_circle_24dp
                    // Depends on the notification dots key, which is added further down in the
                    // general category.
                    p.setDependency("dralalio.launcher.key.NOTIFICATION_DOTS")
                }
                // Kept in a field because the notification dots callback updates it directly.
                psb += mediaPlayerPref!!

                psb += PKtOMbA18wJgGLjsd("dralalio.launcher.key.SHOW_CLOCK").also { p ->
                    p.titleRes = R.string.pref_show_clock
                    p.O5gnA7tt8fGICRo3(true)

                    p.setClickListener(this@HomeScreenPreferences)
                }

                psb += TogglePreference("KEY_MOVE_HOME_WIDGET").also { p ->
                    p.titleRes = R.string.pref_move_home_widget
                    p.setClickListener(this@HomeScreenPreferences)
                }
            }.build()

            it += TogglePreference("KEY_EDIT_MEDIA").also { p ->
                p.titleRes = R.string.category_music_v2
                p.setSummary(R.string.app_options_music_summary)
                p.iconRes = R.drawable.ic_outline_music_note_24px
                p.setBadge(R.string.pro_badge)
                p.setClickListener(this@HomeScreenPreferences)
            }

            it += PKtOMbA18wJgGLjsd("dralalio.launcher.key.SHOW_MOST_USED_APPS").also { p ->
                p.O5gnA7tt8fGICRo3(true)
                p.titleRes = R.string.pref_show_most_used
                p.setSummary(R.string.app_options_suggestions_add_summary)
                p.iconRes = R.drawable.ic_outline_clock_24dp

                p.setClickListener(this@HomeScreenPreferences)
            }

            it += PKtOMbA18wJgGLjsd("dralalio.launcher.key.GOOGLE_BUTTON").also { p ->
                p.titleRes = R.string.pref_google_button
                p.setSummary(R.string.pref_google_button_summary)

                p.yqq2iyQUmkBNJnObS(settings)
            }

            it += PKtOMbA18wJgGLjsd("dralalio.launcher.key.HOME_SEARCH").also { p ->
                p.titleRes = R.string.pref_home_search
            }

            it += ZvZvW46rzd5TMw("KEY_FEATURES_CATEGORY_GENERAL").also { p ->
                p.titleRes = R.string.pref_category_features_misc
            }

            it += PKtOMbA18wJgGLjsd("dralalio.launcher.key.NOTIFICATION_DOTS").also { p ->
                p.O5gnA7tt8fGICRo3(true)
                p.titleRes = R.string.pref_notifications
                p.iconRes = R.drawable.ic_outline_message_24dp

                p.yqq2iyQUmkBNJnObS(this@HomeScreenPreferences)
            }

            it += TogglePreference("key_hidden_apps").also { p ->
                p.titleRes = R.string.category_blacklist
                p.iconRes = R.drawable.ic_outline_eye_crossed_24dp
                p.setClickListener(this@HomeScreenPreferences)
            }

            it += TogglePreference("key_add_shortcut").also { p ->
                p.titleRes = R.string.pref_add_shortcut
                p.iconRes = R.drawable.ic_outline_link_24dp
                p.setClickListener(this@HomeScreenPreferences)
            }

            // The lock screen entry is added only when the helper reports the feature as
            // available.
            if (core.lockScreenHelper.isSesameAvailable) {
                it += PKtOMbA18wJgGLjsd("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED").also { p ->
                    p.titleRes = R.string.pref_lock_screen_implementation

                    val context = core.context()
                    val description = context.getString(R.string.pref_lock_screen_implementation_summary)
                    // Without root, the summary is the root-required text and the description
                    // joined through the concatenation_dot format string; with root, it is the
                    // description alone.
                    val descriptionText = if (!RootUtils.hasRoot()) {
                        core.context().getString(R.string.concatenation_dot, context.getString(R.string.root_required), description)
                    } else {
                        description
                    }
                    p.summary = descriptionText

                    p.iconRes = R.drawable.ic_outline_power_settings_24dp
                    p.setBadge(R.string.pro_badge)

                    p.yqq2iyQUmkBNJnObS(this@HomeScreenPreferences.settings)
                }
            }

            if (DeviceState.isSesameSupported) {
                sesamePref = PKtOMbA18wJgGLjsd("KEY_SESAME").also { p ->
                    p.titleRes = R.string.pref_sesame_integration
                    p.setSummary(R.string.pref_sesame_integration_summary)

                    p.iconRes = R.drawable.ic_outline_sesame_24dp
                    p.yqq2iyQUmkBNJnObS(this@HomeScreenPreferences.settings)
                    p.cpQlBCM29xpJS(false)
                    // The initial state comes from the shared store, and syncSesamePref keeps it
                    // aligned later.
                    p.O5gnA7tt8fGICRo3(core.sharedStore.isSesameEnabled)
                    p.setBadge(R.string.pro_badge)
                }
                // Stored so syncSesamePref can reach it; it stays null on devices without support.
                it += sesamePref!!
            }

            it += PKtOMbA18wJgGLjsd("dralalio.launcher.key.SMART_SORT").also { p ->
                p.O5gnA7tt8fGICRo3(true)
                p.titleRes = R.string.pref_smart_sort
                p.setSummary(R.string.pref_smart_sort_summary)

                p.setClickListener(this@HomeScreenPreferences)
            }

            it += ZvZvW46rzd5TMw("KEY_FEATURES_CATEGORY_TIPS").also { p ->
                p.titleRes = R.string.pref_tips
            }

            // The gesture navigation tip is shown only on API 29 and above.
            if (SdkLevels.hasApi29) {
                it += TogglePreference("KEY_GESTURE_NAVIGATION").also { p ->
                    p.titleRes = R.string.dialog_gesture_navigation_title
                    p.iconRes = R.drawable.ic_touch_app_24dp
                    p.setClickListener(this@HomeScreenPreferences)
                }
            }

            it += TogglePreference("KEY_FOLDER_REPLACEMENT").also { p ->
                p.titleRes = R.string.dialog_folder_replacement_title
                p.iconRes = R.drawable.ic_folder_24dp
                p.setClickListener(this@HomeScreenPreferences)
            }

            // These run only after every preference above exists, so the summaries apply to the
            // new instances; the weather ones do nothing if that section was not built.
            updateWeatherUnitSummary()
            updateWeatherLocationSummary()
            updateCalendarEventsSummary()
        }.build().also { screen -> rootBuilder += screen }
    }

    fun updateWeatherLocationSummary() {
        weatherLocationPref?.apply {
            summary = WeatherProvider.getLocationSummary(core)
            notifyChanged()
        }
    }

    override fun onClick(preference: TogglePreference, holder: PreferenceHolder): Boolean {
        when (preference.key) {
            "key_widgets" -> {
                // The key is queued in pendingKeys for the settings controller rather than handled
                // here.
                settings.pendingKeys.add(preference.key)
                return false
            }
            "dralalio.launcher.key.SHOW_CALENDAR" -> {
                core.eventBus.postCalendarChange()
                return false
            }
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> {
                core.calendarComponent.refresh()
                return false
            }
            "KEY_CALENDAR_FILTER" -> {
                // The filter toggle is passed to the settings controller as an action instead of
                // being run at once.
                settings.addCalendarFilterAction {
                    core.calendarComponent.toggleFilter()
                }
                return false
            }
            "key_weather_location" -> {
                // Opens the location chooser; the summary shown for the location is refreshed
                // separately by updateWeatherLocationSummary.
                settings.weatherSettings.showLocationChooser(WeatherAction.OPEN_LOCATION_CHOOSER)
                return false
            }
            "key_temperature_units" -> {
                val isMetric = WeatherProvider.isMetric(core.preferences)

                core.dialogManager.show(ItemSelectionDialog(core) {
                    setTitleRes(R.string.pref_weather_units)

                    addRadioButton(value = true, contentRes = R.string.weather_unit_metric)
                    addRadioButton(value = false, contentRes = R.string.weather_unit_imperial)

                    // Preselects the unit currently read from preferences so the dialog opens on
                    // the active choice.
                    updateSelection(isMetric)

                    setSingleSelectionListener { selection ->
                        require(selection.size == 1)
                        val newSelection = selection.first()

                        // Update preference
                        if (isMetric != newSelection) {
                            core.preferences.edit {
                                putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", newSelection)
                            }
                        }
                    }
                })
                return false
            }
            "KEY_CALENDAR_LOCKED" -> {
                settings.showProDialog()
                return false
            }
            "key_weather_locked" -> {
                settings.showProDialog()
                return false
            }
            "key_hidden_apps" -> {
                settings.pendingKeys.add(preference.key)
                return false
            }
            "dralalio.launcher.key.SMART_SORT" -> {
                // Changing the smart sort option resets the helper's state.
                core.smartSortHelper.reset()
                return false
            }
            "dralalio.launcher.key.SHOW_AM_PM" -> {
                core.clockHelper.refresh()
                core.eventBus.postCalendarChange()
                return false
            }
            "key_weather_powered_by" -> {
                WebLinkOpener.openUrlFromView(settings.launcher.context(), "https://darksky.net/poweredby/", holder.itemView)
                return false
            }
            "dralalio.launcher.key.SHOW_CLOCK" -> {
                core.clockHelper.refresh()
                core.eventBus.postCalendarChange()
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
                core.dialogManager.show(ConfigurableDialogItem(core) {
                    setTitleRes(R.string.dialog_gesture_navigation_title)
                    setMessage(R.string.dialog_gesture_navigation_message)
                    setNeutralButton(R.string.button_more) { dialog, _ ->
                        WebLinkOpener.openUrl(dialog.context, "https://docs.example/article/7-gesture-navigation")
                    }
                    setNegativeButton(R.string.button_cancel)
                })
                return false
            }
            "KEY_FOLDER_REPLACEMENT" -> {
                WebLinkOpener.openUrl(core.context(), "https://docs.example/article/38-folders")
                return false
            }
            "dralalio.launcher.key.SHOW_MOST_USED_APPS" -> {
                core.widgetManager.refresh()
                return false
            }
            "KEY_EDIT_MEDIA" -> {
                settings.pendingKeys.add(preference.key)
                return false
            }
        }
        // Every preference that registers this class as click listener needs a branch above; any
        // key without one falls through to this exception.
        throw SwitchCaseException(preference.key)
    }

    override fun oQ2hYb6HQ6x2WjM4rv(preference: TcgnImCUG9Arn6y7Yv8F, holder: PreferenceHolder, newValue: Boolean): Boolean {
        when (preference.key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                // The media player entry depends on the notification dots key, so its state is
                // pushed from the new dots value right away.
                mediaPlayerPref!!.wYRn609nkzy1Ek(newValue)
                return true
            }
        }
        // Only the notification dots key is handled here, so any other preference reporting to
        // this callback throws.
        throw SwitchCaseException(preference.key)
    }
}
