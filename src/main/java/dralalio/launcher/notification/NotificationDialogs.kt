/*
 * Builds the launcher's notification-related dialogs as ConfigurableDialogItem instances and hands
 * each one to core.dialogManager.show. The broken-notifications, notification-dots and
 * access-prompt dialogs all send their neutral Cancel button to showAccessCancelDialog. That
 * follow-up appears only while notification dots are enabled in NotificationAccessSettings, and it
 * offers to switch them off. The log dialog instead takes its package name from whichever dialog
 * is currently open.
 */
package dralalio.launcher.notification

import android.content.Context
import android.os.Build
import app.launcher.ErrorReporter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.util.WebLinkOpener
import dralalio.launcher.util.buildStoreUrl
import java.util.Locale

object NotificationDialogs {

    object ManufacturerHelpUrl {
        // Falls back to the general page when the manufacturer has no dedicated one
        fun getDontKillMyAppUrl(context: Context) =
            arrayOf("huawei", "samsung", "oneplus", "xiaomi", "meizu", "asus", "wiko", "lenovo", "oppo", "nokia", "sony", "google", "htc").let {
                "https://dontkillmyapp.com/" + Build.MANUFACTURER.lowercase(Locale.ROOT).takeIf { manufacturer -> manufacturer in it }.orEmpty().ifBlank { "general" }
            }
    }

    /**
     * Returns without showing anything when dots are already disabled, so cancelling another
     * dialog in that state simply closes it.
     */
    private fun showAccessCancelDialog(notificationAccessSettings: NotificationAccessSettings, core: LauncherCore) {
        if (!notificationAccessSettings.isNotificationDotsEnabled()) {
            return
        }
        val item = ConfigurableDialogItem(core) {
            setTitle(R.string.notification_access_cancellation_title)
            setMessage(R.string.notification_access_cancellation_text)
            // Turning dots off first lets the following dialog refresh and screen refresh see the
            // new setting.
            setPositiveButton(R.string.notification_access_cancellation_positive) { _, _ ->
                notificationAccessSettings.setNotificationDotsEnabled(false)
                notificationAccessSettings.refreshDialogs()
                core.screenController.refresh()
            }
            setNeutral(R.string.notification_access_cancellation_negative) { _, _ ->
                core.dialogManager.dismiss(false)
            }
        }
        core.dialogManager.show(item)
    }

    fun showNotificationLogDialog(core: LauncherCore) {
        // The package name comes from the helper of the item in the currently open dialog. If the
        // dialog, item, helper or name is null, an error report is sent and no dialog is shown.
        val packageName = core.actionsManager.currentDialog()?.item?.helper?.packageName ?: run {
            ErrorReporter.report(core.context)
            return
        }

        val item = ConfigurableDialogItem(core) {
            setTitle(R.string.dialog_notif_log_title)
            setMessage(packageName)
            setPositiveButton(R.string.dialog_notif_log_button_positive) { _, _ ->
                // The package's store page is what is handed to the browser.
                WebLinkOpener.openUrl(core.context, buildStoreUrl(core.context, packageName))
            }
            setNeutral(R.string.button_cancel)
        }
        core.dialogManager.show(item)
    }

    fun showBrokenNotificationsDialog(notificationAccessSettings: NotificationAccessSettings, core: LauncherCore) {
        val context = core.context
        // The help URL is worked out once, from Build.MANUFACTURER, before the dialog is built and
        // captured by the positive button.
        val url = ManufacturerHelpUrl.getDontKillMyAppUrl(context)
        // The message has three lines: the explanation, then the link sentence filled with the
        // site name and the untranslated app name, then the restart note wrapped in parentheses.
        val brokenMessage = StringBuilder().apply {
            append(context.getString(R.string.dialog_notifications_broken_text_explanation))
            append('\n')
            append(context.getString(R.string.dialog_notifications_broken_text_link, "dontkillmyapp.com", context.getString(R.string.app_name_untranslated)))
            append('\n')
            append('(')
            append(context.getString(R.string.dialog_notifications_broken_text_restart))
            append(')')
        }
        val dialogItem = ConfigurableDialogItem(core) {
            setTitle(R.string.dialog_notifications_broken_title)
            setMessage(brokenMessage)
            setPositiveButton(R.string.dialog_notifications_broken_button_link) { _, _ ->
                WebLinkOpener.startUrlView(context, url)
            }
            setNeutral(R.string.button_cancel) { _, _ ->
                showAccessCancelDialog(notificationAccessSettings, core)
            }
        }
        core.dialogManager.show(dialogItem)
    }

    fun showNotificationDotsDialog(notificationAccessSettings: NotificationAccessSettings, core: LauncherCore) {
        val item = ConfigurableDialogItem(core) {
            setTitle(R.string.notification_dots_enable_title_short)
            setMessage(R.string.notification_dots_enable_text)
            setPositiveButton(R.string.title_change_settings) { _, _ ->
                NotificationAccessSettings.openNotificationDotsSettings(core.context)
                // The analytics event is logged after the settings screen has been requested.
                core.analytics.logEvent("notif_badging_dialog_positive")
            }
            setNeutral(R.string.button_cancel) { _, _ ->
                showAccessCancelDialog(notificationAccessSettings, core)
            }
        }
        core.dialogManager.show(item)
    }

    fun showAccessPromptDialog(notificationAccessSettings: NotificationAccessSettings, core: LauncherCore) {
        val context = core.context
        val item = ConfigurableDialogItem(core) {
            setTitle(R.string.title_missing_notification_access)
            setIcon(R.mipmap.ic_launcher, false)
            // The two text resources are joined through the concatenation_double_newline format
            // string.
            setMessage(context.getString(R.string.concatenation_double_newline,
                context.getString(R.string.notification_access_explanation),
                context.getString(R.string.notification_access_note)))
            setPositiveButton(R.string.title_change_settings) { _, _ ->
                notificationAccessSettings.setNotificationDotsEnabled(true)
                NotificationAccessSettings.openNotificationAccessSettings(context)
                core.screenController.refresh()
            }
            setNeutral(R.string.button_cancel) { _, _ ->
                showAccessCancelDialog(notificationAccessSettings, core)
            }
        }
        core.dialogManager.show(item)
    }
}
