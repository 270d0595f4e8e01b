/*
 * Backs the advanced section of the launcher settings. buildPreferences creates a group of
 * preferences that use this object as their click listener, and onClick dispatches on the clicked
 * key to open system screens or web pages, restart the app or sync analytics, logging events for
 * some keys. Every key given this listener must be one that onClick handles, since any other key
 * throws. The settings controller is prepared once, when the handler is built.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter

class SettingsClickHandler(
    private val settings: SettingsController
) : Preference.OnClickListener {

    private val launcherCore: LauncherCore = settings.launcher

    /**
     * Runs at construction, so the controller is prepared before buildPreferences or any click can
     * reach it.
     */
    init {
        settings.prepare()
    }

    /**
     * Each handled key starts its action and returns false; a key not listed here throws
     * SwitchCaseException carrying that key.
     */
    override fun onClick(preference: Preference, view: PreferencesAdapter.ViewHolder): Boolean {
        when (preference.key) {
            "key_press_kit" -> {
                ErrorReporter.showPressKit(settings.launcher.context)
                return false
            }
            "key_restart_launcher" -> {
                LauncherUtil.restartApp(settings.launcher.context)
                return false
            }
            "key_app_info" -> {
                // Opens the details screen for the fixed package name in a fresh task; if no
                // activity can handle it, the user sees an error and the exception is reported
                // instead of propagating.
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    intent.data = Uri.fromParts("package", "dralalio.launcher", null)
                    settings.launcher.context.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    ErrorReporter.showNoActivityError(settings.launcher.context)
                    ErrorReporter.report(ex)
                }

                // Logged after the try, so the event is recorded whether or not the screen opened.
                launcherCore.analytics.logEvent("pref_app_info")
                return false
            }
            "key_translations" -> {
                WebLinkOpener.openUrlFromResource(
                    settings.launcher.context,
                    R.string.translations_link,
                    view.itemView
                )
                launcherCore.analytics.logEvent("pref_translations")
                return false
            }
            "key_analytics" -> {
                // Passes the whole core to analytics to sync its preference; no event is logged
                // for this key.
                launcherCore.analytics.syncAnalyticsPreference(launcherCore)
                return false
            }
            "key_privacy_policy" -> {
                launcherCore.analytics.logEvent("pref_advanced")
                WebLinkOpener.openUrl(launcherCore.context, "https://homescreen.example/privacy")
                return false
            }
            "key_terms_of_service" -> {
                launcherCore.analytics.logEvent("pref_advanced")
                WebLinkOpener.openUrl(launcherCore.context, "https://homescreen.example/tos")
                return false
            }
            "key_changelog" -> {
                WebLinkOpener.openUrlFromResource(
                    settings.launcher.context,
                    R.string.telegram_news_group_link,
                    view.itemView
                )
                return false
            }
            "key_set_launcher" -> {
                LauncherUtil.openHomeSettings(launcherCore)
                launcherCore.analytics.logEvent("pref_select_home")
                return false
            }
            else -> throw SwitchCaseException(preference.key)
        }
    }

    /**
     * Each preference is configured and added to a child group of builder; the group, which also
     * holds a nested licenses screen, is built and added to builder only after every item is in
     * place.
     */
    fun buildPreferences(builder: PreferenceScreen.Builder) {
        // The group itself has an empty key; only its items carry keys that onClick matches.
        val group = PreferenceScreen.Builder(builder, "")
        group.titleRes = R.string.pref_advanced
        group.iconRes = R.drawable.ic_more_horiz_white_24dp
        group.collapseIcon = false
        group.visible = true

        Preference("key_app_info").let {
            it.titleRes = R.string.app_info_drop_target_label
            it.clickListener = this
            it.iconRes = R.drawable.ic_outline_info_24dp
            // The summary string is formatted with the version text as its argument.
            it.summary = settings.launcher.context.getString(R.string.pref_app_info_summary, "0.32.4")
            group.addPreferenceItem(it)
        }
        Preference("key_changelog").let {
            it.titleRes = R.string.pref_changelog
            it.iconRes = R.drawable.ic_insert_drive_file_24px
            it.clickListener = this
            group.addPreferenceItem(it)
        }
        Preference("key_set_launcher").let {
            it.titleRes = R.string.whichHomeApplication
            it.clickListener = this
            it.iconRes = R.drawable.ic_outline_home_24dp
            group.addPreferenceItem(it)
        }
        Preference("key_restart_launcher").let {
            it.titleRes = R.string.pref_restart_launcher
            it.iconRes = R.drawable.ic_outline_replay_24dp
            it.summaryRes = R.string.pref_restart_launcher_summary
            it.clickListener = this
            group.addPreferenceItem(it)
        }
        Preference("key_privacy_policy").let {
            it.titleRes = R.string.terms_privacy_policy
            it.clickListener = this
            group.addPreferenceItem(it)
        }
        Preference("key_terms_of_service").let {
            it.titleRes = R.string.terms_terms_of_service
            it.clickListener = this
            group.addPreferenceItem(it)
        }
        Preference("key_analytics").let {
            it.titleRes = R.string.pref_analytics
            it.clickListener = this
            group.addPreferenceItem(it)
        }
        // The licenses screen is filled by LicensePreferences using the controller and built
        // before being added; no click listener is set on it here.
        PreferenceScreen.Builder(group, "key_licenses").let {
            LicensePreferences.addLicenses(it, settings)
            group.addPreferenceItem(it.build())
        }
        Preference("key_translations").let {
            it.titleRes = R.string.pref_translations
            it.clickListener = this
            group.addPreferenceItem(it)
        }
        builder.addPreferenceItem(group.build())
    }
}
