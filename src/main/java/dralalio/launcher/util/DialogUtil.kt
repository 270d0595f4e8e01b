/*
 * Builds and shows the launcher's dialogs: a shareable usage-statistics dump, a prompt that adds
 * an app to the blacklist feed, a note on editing an app's icon or name, and an analytics opt-in
 * choice. The usage dump is computed on a background dispatcher inside the launcher's coroutine
 * scope before its dialog is built. The analytics dialog goes through the app's dialog manager.
 * Button callbacks change shared state such as feeds, the screen controller and the event logger.
 */
package dralalio.launcher.util

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import app.launcher.EventLogger
import app.launcher.ItemInfo
import app.launcher.FeedHost
import app.launcher.ScreenController
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DialogUtil {

    fun showUsageDump(launcher: LauncherCore, context: Activity) {
        launcher.launch {
            // The string is built on Dispatchers.Default. The dialog is created only after
            // withContext returns, back on the scope's own dispatcher.
            val usageDump = withContext(Dispatchers.Default) {
                usageDump(launcher)
            }
            val title = context.getString(R.string.dialog_debug_dump_usage)

            MaterialDialog(context).apply {
                title(text = title)
                message(text = usageDump)

                positiveButton(R.string.dialog_debug_button_share) {
                    ShareUtil.share(context, usageDump, title, title)
                }

                negativeButton(R.string.button_cancel)
            }.show()
        }
    }

    fun showBlacklistDialog(
        launcher: LauncherCore,
        context: Activity,
        item: ItemInfo
    ) {
        MaterialDialog(context).apply {
            title(text = item.title)
            icon(drawable = item.getIcon())
            message(R.string.app_options_app_list_blacklist_add_summary)

            positiveButton(R.string.app_options_blacklist_add) {
                // If no blacklist feed exists, getFeed yields null and nothing is added, but the
                // screen is still refreshed.
                launcher.feed.getFeed(FeedHost.BLACKLIST)?.addItems(listOf(item))
                launcher.screenController.refresh()
            }

            negativeButton(R.string.button_cancel)
        }.show()
    }

    fun showEditAppDialog(context: Activity, item: ItemInfo? = null) {
        MaterialDialog(context).apply {
            title(R.string.app_options_edit_icon_or_name)
            message(R.string.app_options_edit_icon_or_name_explanation)

            // Besides dismissing, the dialog opens the icon pack picker for the app it was opened for.
            positiveButton(R.string.button_okay)
            // The edit-icon button appears only when an item was given and the context is the home
            // activity, whose component provides the icon pack manager. Otherwise only the OK
            // button is shown.
            if (item != null && context is HomeActivity) {
                negativeButton(R.string.app_options_edit_icon) {
                    context.appComponent.iconPackManager.showIconPackPicker(item)
                }
            }
        }.show()
    }

    /**
     * Apps with zero usage are counted as "rarely" and left out of the list. The rest are listed
     * with the highest usage first. For example, with threshold 5 and usages 10, 3, 0, 0, the
     * counts are often 1, occasional 1 and rarely 2, and the list lines are "name (10)" then "name
     * (3)".
     */
    private fun usageDump(launcher: LauncherCore): String {
        val allItems = launcher.usageStats.items

        val usageItems = allItems
            .filterNot { it.usage == 0 }
            .sortedByDescending { it.usage }

        val threshold = launcher.screenController.usageSettings.usageStats.threshold

        // The comparison is strict, so a usage equal to the threshold counts as occasional.
        val often = usageItems.count { it.usage > threshold }
        val occasional = usageItems.size - often
        val rarely = allItems.size - usageItems.size

        return usageItems.joinToString(
            "\n",
            prefix = "Number of ... used apps: \n" +
                "often: $often \n" +
                "occasionally: $occasional\n" +
                "rarely: $rarely\n\n" +
                "At least occasionally used (usage > $threshold means often used):\n"
        ) { it.name + " (" + it.usage + ")" }
    }

    fun showAnalyticsDialog(app: AppComponent, eventLogger: EventLogger, enabled: Boolean) {
        val context = app.context
        val message = context.getString(
            R.string.concatenation_newline,
            context.getString(R.string.dialog_analytics_beta_info),
            context.getString(R.string.dialog_analytics_text)
        )

        // The positive button always enables analytics and the neutral one always disables it. The
        // enabled flag only picks the button labels that match the current state.
        app.dialogManager.show(ConfigurableDialogItem(app) {
            setTitle(R.string.pref_analytics)

            setMessage(message)

            setPositiveButton(
                if (enabled) {
                    R.string.dialog_analytics_enabled_positive
                } else {
                    R.string.dialog_analytics_disabled_positive
                }
            ) {
                _, _ -> eventLogger.setAnalyticsEnabled(true)
            }

            setNeutral(
                if (enabled) {
                    R.string.dialog_analytics_enabled_negative
                } else {
                    R.string.dialog_analytics_disabled_negative
                }
            ) {
                _, _ -> eventLogger.setAnalyticsEnabled(false)
            }
        })
    }
}
