/*
 * Decides how a home-screen lock request is carried out and shows the dialogs for when it cannot
 * be. There are two ways to lock: a root shell that sends a power key event when the workaround
 * flag is set, or the accessibility service on API 28 and above. Two preference flags are cached
 * in fields and kept current by a change listener that is registered at construction. When locking
 * fails, tryLock posts a HomeAction on the event bus, and the show methods build the matching
 * dialog for a given Activity.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.KeyEvent
import dralalio.launcher.R
import dralalio.launcher.accessibility.LockScreenService
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationDialogs
import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.afollestad.materialdialogs.MaterialDialog
import app.launcher.ErrorReporter
import app.launcher.HomeAction
import app.launcher.PurchaseModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LockScreenManager(
    private val appComponent: AppComponent,
    private val purchaseModel: PurchaseModel
) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both fields read false when their key is absent, and after this they change only through
     * onSharedPreferenceChanged or determineUseWorkaroundAutomatically.
     */
    private var lockScreenActionEnabled = readLockScreenActionEnabled()
    private var useWorkaround = readUseWorkaround()

    init {
        // Property initializers run in declaration order before this block, so both fields are set
        // before any change callback can arrive.
        appComponent.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun readLockScreenActionEnabled() = appComponent.preferences
        .getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false)

    private fun readUseWorkaround() = appComponent.preferences
        .getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", false)

    /**
     * This is evaluated again on every access, so it reflects the current system setting instead
     * of a cached value.
     */
    private val isAccessibilityEnabled: Boolean
        get() = ServiceSettings.isServiceEnabled(
            appComponent.context, LockScreenService::class.java,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )

    private fun openAccessibilitySettings() {
        val context = appComponent.context
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        intent.addNewTaskFlags()
        // If no activity handles the settings intent, the exception is reported and logged rather
        // than thrown.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.reportNoBrowser(context)
            ErrorReporter.logError(e)
        }
    }

    fun showRootDeniedDialog(activity: Activity) {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.root_access_denied)
        dialog.message(R.string.root_access_denied_lock_screen_text)
        dialog.positiveButton(R.string.button_help) {
            WebLinkOpener.startUrlView(
                activity,
                "https://docs.example/article/73-lock-screen-on-older-android-versions"
            )
        }
        dialog.negativeButton(R.string.button_cancel)
        dialog.show()
    }

    /**
     * This flips only the stored value, and the cached field follows later through
     * onSharedPreferenceChanged.
     */
    fun toggleUseWorkaround() {
        val editor = appComponent.preferences.edit()
        editor.putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", !useWorkaround)
        editor.apply()
    }

    /**
     * Only the in-memory flag is set, never the stored preference, so the next change to that key
     * replaces the result. The checks are ordered: API 28 forces false, then an enabled lock
     * action forces true, and otherwise installed packages decide. For example, below API 28 with
     * the action off and none of the packages installed, the flag becomes false.
     */
    suspend fun determineUseWorkaroundAutomatically() {
        if (api28) {
            if (useWorkaround) useWorkaround = false
            return
        }
        if (lockScreenActionEnabled) {
            if (!useWorkaround) useWorkaround = true
            return
        }

        val rootApps = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.keramidas.TitaniumBackup",
            "me.twrp.twrpapp",
            "dev.ukanth.ufirewall",
            "com.oasisfeng.greenify",
            "org.adaway"
        )
        // The package lookups run on the IO dispatcher, and any stops at the first installed
        // match.
        val hasAtLeastOneRootApp = withContext(Dispatchers.IO) {
            rootApps.any { appComponent.context.packageManager.isPackageInstalled(it) }
        }
        if (hasAtLeastOneRootApp != useWorkaround) {
            useWorkaround = hasAtLeastOneRootApp
        }
    }

    fun showServiceDisabledDialog(activity: Activity) {
        val title = activity.getString(R.string.accessibility_service_disabled)

        val dialog = MaterialDialog(activity)
        dialog.title(text = title)
        dialog.icon(R.mipmap.ic_launcher)
        dialog.message(R.string.accessibility_service_summary)
        dialog.positiveButton(R.string.title_change_settings) {
            // The workaround is switched off first so that the accessibility path is used, and
            // settings open only if the service is still off.
            if (useWorkaround) {
                toggleUseWorkaround()
            }
            if (!isAccessibilityEnabled) {
                openAccessibilitySettings()
            }
        }
        dialog.negativeButton(R.string.button_cancel)
        dialog.show()
    }

    fun showBrokenServiceDialog(activity: Activity) {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.accessibility_service_broken_title)

        // The same URL is used for the link in the message and for the positive button.
        val url = NotificationDialogs.ManufacturerHelpUrl.getDontKillMyAppUrl(activity)

        val appName = activity.getString(R.string.app_name_untranslated)
        val link = "<a href=\"$url\">dontkillmyapp.com</a>"
        val restart = activity.getString(R.string.dialog_notifications_broken_text_restart)

        dialog.message(
            text = activity.getString(R.string.dialog_notifications_broken_text_link, link, appName) +
                    "<br>" + "($restart)"
        ) {
            html()
            // Tapping the link inside the message opens the URL and also dismisses the dialog.
            html { _ ->
                WebLinkOpener.startUrlView(dialog.context, url)
                dialog.dismiss()
            }
        }
        dialog.positiveButton(R.string.dialog_notifications_broken_button_link) {
            WebLinkOpener.startUrlView(dialog.context, url)
        }
        dialog.negativeButton(R.string.button_cancel)

        dialog.show()
    }

    /**
     * Returns true whenever a lock was attempted or a dialog was requested. Returns false if the
     * action is disabled, the user is not pro, or no path applies, which is below API 28 without
     * the workaround.
     */
    fun tryLock(): Boolean {
        if (!lockScreenActionEnabled) return false
        if (!purchaseModel.getState().isPro) return false

        if (useWorkaround) {
            // tryLock returns true right away, before the root command's result arrives.
            appComponent.launch {
                // Turns the callback-based submit into a suspending call, so granted is false
                // whenever the command did not succeed.
                val granted = suspendCoroutine<Boolean> { cont ->
                    Shell.su("input keyevent ${KeyEvent.KEYCODE_POWER}")
                        .submit { cont.resume(it.isSuccess) }
                }

                // if permission was denied, show dialog
                if (!granted) {
                    // On API 28 and above, a failed root attempt sends the user to the
                    // accessibility permission instead of the root dialog.
                    if (api28)
                        appComponent.eventBus.runAction(HomeAction.SHOW_ACCESSIBILITY_SERVICE_PERMISSION_DIALOG)
                    else
                        appComponent.eventBus.runAction(HomeAction.SHOW_LOCK_SCREEN_ROOT_DENIED_DIALOG)
                }
            }
            return true

        } else if (api28 && SdkLevels.hasApi28) {
            val service = LockScreenService.getInstance()
            if (service != null) {
                // If the service exists but lockScreen returns false, only a report is made and
                // the call still counts as handled.
                if (!service.lockScreen()) {
                    ErrorReporter.reportMissingService(appComponent.context)
                }
                return true
            }

            // show a dialog
            // if not permitted => permission dialog
            // if enabled but broken => broken service dialog
            if (isAccessibilityEnabled) {
                appComponent.eventBus.runAction(HomeAction.SHOW_ACCESSIBILITY_SERVICE_BROKEN_DIALOG)
            } else {
                appComponent.eventBus.runAction(HomeAction.SHOW_ACCESSIBILITY_SERVICE_PERMISSION_DIALOG)
            }
            return true
        }
        return false
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // A null key matches no branch, so both fields stay unchanged.
        when (key) {
            "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED" -> lockScreenActionEnabled = readLockScreenActionEnabled()
            "dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND" -> useWorkaround = readUseWorkaround()
        }
    }

    /** A double tap on the home screen locks it while the lock screen action is on. */
    fun isDoubleTapEnabled(): Boolean = lockScreenActionEnabled

    fun needsWorkaround(): Boolean {
        // True on API 28 and above no matter what the flag says.
        return api28 || useWorkaround
    }

    companion object {
        private val api28 = SdkLevels.hasApi28

        fun isApi28(): Boolean {
            return api28
        }

        /**
         * This runs once, when the class is initialized, which is before any instance can call
         * Shell.su.
         */
        init {
            // root shell setup for the keyevent workaround
            if (!api28) {
                Shell.Config.setFlags(8)
                Shell.Config.verboseLogging(false)
            }
        }
    }
}
