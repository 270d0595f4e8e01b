package app.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.util.LauncherActions
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebLinkOpener

/**
 * Handles clicks on the advanced-settings entries built by buildPreferences. Every key given a
 * listener here must have a branch in onPreferenceClick.
 */
class SettingsClickHandler(
    private val settings: SettingsController
) : TogglePreference.ClickListener {

    private val launcherCore: LauncherCore = settings.launcher

    /**
     * settings.prepare runs once per handler, before any preference is built or clicked.
     */
    init {
        settings.prepare()
    }

    /**
     * Every branch returns false. A key without a branch throws SwitchCaseException, so a new
     * preference needs a new branch here.
     */
    override fun onPreferenceClick(preference: TogglePreference, view: PreferenceAdapter.Holder): Boolean {
        when (preference.key) {
            "key_press_kit" -> {
                ErrorReporter.showPressKit(settings.launcher.context)
                return false
            }
            "key_restart_launcher" -> {
                LauncherActions.restart(settings.launcher.context)
                return false
            }
            "key_app_info" -> {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // NEW_TASK is needed because the activity is started from a context that may
                    // not be an Activity; CLEAR_TASK with TASK_ON_HOME makes back return to the
                    // home screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    // Opens the system details page for the package name given here, not for
                    // whatever package the context reports.
                    intent.data = Uri.fromParts("package", "dralalio.launcher", null)
                    settings.launcher.context.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    ErrorReporter.showNoActivityError(settings.launcher.context)
                    ErrorReporter.report(ex)
                }

                launcherCore.analytics.logEvent("pref_app_info")
                return false
            }
            "key_translations" -> {
                // view.anchor is passed so the opener can position its UI against the clicked row.
                WebLinkOpener.openUrlFromResource(
                    settings.launcher.context,
                    R.string.translations_link,
                    view.anchor
                )
                launcherCore.analytics.logEvent("pref_translations")
                return false
            }
            "key_analytics" -> {
                launcherCore.analytics.showSettings(launcherCore)
                return false
            }
            "key_privacy_policy" -> {
                // Both legal links log the same event name, so they cannot be told apart in
                // analytics.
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
                    view.anchor
                )
                return false
            }
            "key_set_launcher" -> {
                LauncherActions.showHomeChooser(launcherCore)
                launcherCore.analytics.logEvent("pref_select_home")
                return false
            }
            else -> throw SwitchCaseException(preference.key)
        }
    }

    /**
     * Builds a collapsed-free sub-screen. The order of addItem calls is the on-screen order.
     */
    fun buildPreferences(builder: PreferenceGroup.Builder) {
        // An empty key is used for the group itself, so it has no branch in onPreferenceClick.
        val group = PreferenceGroup.Builder(builder, "")
        group.setTitle(R.string.pref_advanced)
        group.setIcon(R.drawable.ic_more_horiz_white_24dp)
        group.setCollapsible(false)
        group.setSubScreen(true)

        TogglePreference("key_app_info").let {
            it.setTitle(R.string.app_info_drop_target_label)
            it.setClickListener(this)
            it.setIcon(R.drawable.ic_outline_info_24dp)
            // The version text is fixed here and is not read from the package, so it must be
            // changed by hand for each release.
            it.setSummary(settings.launcher.context.getString(R.string.pref_app_info_summary, "0.32.4"))
            group.addItem(it)
        }
        TogglePreference("key_changelog").let {
            it.setTitle(R.string.pref_changelog)
            it.setIcon(R.drawable.ic_insert_drive_file_24px)
            it.setClickListener(this)
            group.addItem(it)
        }
        TogglePreference("key_set_launcher").let {
            it.setTitle(R.string.whichHomeApplication)
            it.setClickListener(this)
            it.setIcon(R.drawable.ic_outline_home_24dp)
            group.addItem(it)
        }
        TogglePreference("key_restart_launcher").let {
            it.setTitle(R.string.pref_restart_launcher)
            it.setIcon(R.drawable.ic_outline_replay_24dp)
            it.setSummaryRes(R.string.pref_restart_launcher_summary)
            it.setClickListener(this)
            group.addItem(it)
        }
        TogglePreference("key_privacy_policy").let {
            it.setTitle(R.string.terms_privacy_policy)
            it.setClickListener(this)
            group.addItem(it)
        }
        TogglePreference("key_terms_of_service").let {
            it.setTitle(R.string.terms_terms_of_service)
            it.setClickListener(this)
            group.addItem(it)
        }
        TogglePreference("key_analytics").let {
            it.setTitle(R.string.pref_analytics)
            it.setClickListener(this)
            group.addItem(it)
        }
        // The licenses entry is a nested group, not a TogglePreference, so it gets no click
        // listener and needs no branch in onPreferenceClick.
        PreferenceGroup.Builder(group, "key_licenses").let {
            LicensePreferences.addLicenses(it, settings)
            group.addItem(it.build())
        }
        TogglePreference("key_translations").let {
            it.setTitle(R.string.pref_translations)
            it.setClickListener(this)
            group.addItem(it)
        }
        builder.addItem(group.build())
    }
}
