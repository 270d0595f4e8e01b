/*
 * Listens for system broadcasts on the launcher's context and turns them into launcher updates.
 * start stores the context and re-registers a ForwardingReceiver, which hands each broadcast to
 * handleIntent; terminate unregisters it. The actions registered depend on the API level, so
 * wallpaper and shortcut-install broadcasts reach handleIntent only on older releases.
 */
package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserHandle
import dralalio.launcher.core.ImportComponent
import dralalio.launcher.core.Terminable
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.SystemStateTracker

class SystemEventReceiver(
    private val launcher: ImportComponent,
    presenter: AtAGlancePresenter
) : Terminable {
    private var receiver: BroadcastReceiver? = null
    private var appContext: Context? = null

    /**
     * Needs appContext set by start first, or the non-null assertion throws. Wallpaper and artwork
     * actions are added only below API 27, and the shortcut-install action only below API 26.
     */
    private fun registerActions() {
        receiver = ForwardingReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_LOCALE_CHANGED)

        if (!SdkLevels.hasApi27) {
            filter.addAction(Intent.ACTION_WALLPAPER_CHANGED)
            filter.addAction("com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED")
        }
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED)
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED)
        if (SdkLevels.hasApi24) {
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED)
        }
        if (!SdkLevels.hasApi26) {
            filter.addAction("com.android.launcher.action.INSTALL_SHORTCUT")
        }
        appContext!!.registerReceiver(receiver, filter)
    }

    /**
     * Does nothing when no receiver is registered, so calling it before start or twice in a row
     * has no effect; clearing the field prevents a second unregister.
     */
    fun unregisterActions() {
        if (receiver != null) {
            appContext!!.unregisterReceiver(receiver)
            receiver = null
        }
    }

    fun handleIntent(context: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_WALLPAPER_CHANGED || action == "com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED") {
            // Throws IllegalStateException on API 27 or later; registerActions adds these actions
            // only below that level.
            check(!(SdkLevels.hasApi27))
            launcher.wallpaperThemeManager.loadWallpaperColors(true)
        } else if (action == Intent.ACTION_LOCALE_CHANGED) {
            if (SystemStateTracker(launcher).isStateStale()) {
                // Only reload labels if the tracked state is stale.
                ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.ALL_LABELS)
            }
        } else if (action == Intent.ACTION_MANAGED_PROFILE_REMOVED || action == Intent.ACTION_MANAGED_PROFILE_ADDED) {
            launcher.users.refreshProfiles()
            launcher.componentBinder.reload()
        } else if (action == Intent.ACTION_MANAGED_PROFILE_AVAILABLE || action == Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE || action == Intent.ACTION_MANAGED_PROFILE_UNLOCKED) {
            // A broadcast without a user extra is ignored; the unlocked action passes this check
            // but starts no task.
            val user = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER) ?: return
            if (Intent.ACTION_MANAGED_PROFILE_AVAILABLE == action ||
                Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE == action
            ) {
                QuietModeChangedTask(launcher, user)
            }
        } else if (action == "com.android.launcher.action.INSTALL_SHORTCUT") {
            launcher.uiShortcutManager.createAndPinLegacyShortcut(intent)
        }
    }

    /**
     * Unregisters any earlier receiver before registering again, so calling start twice leaves
     * only one receiver.
     */
    fun start() {
        launcher.addReleasable(this)
        appContext = launcher.context
        unregisterActions()
        registerActions()
    }

    override fun terminate() {
        unregisterActions()
    }

    inner class ForwardingReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleIntent(context, intent)
        }
    }
}
