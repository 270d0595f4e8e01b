/*
 * A setup dialog page that cannot be dismissed. Building it parks the screen controller on an
 * EmptySessionListener screen, suppresses that controller and shows the dialog, and completeSetup
 * later lifts the suppression and returns to the home screen. On a first run the loaded flag
 * starts and stays true; otherwise a NewItemsTracker is created with this page. onItemsLoaded
 * passes the loaded items to the shortcut manager, sets loaded and then signals the callback.
 */
package app.launcher

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage
import dralalio.launcher.ui.FirstStartSubActivity
import dralalio.launcher.util.CompletionCallback

class MenuItemsDialog(
    private val core: LauncherCore,
    private val firstRun: Boolean
) : DialogPage() {

    var initialized = false
        private set

    val progress = MutableLiveData(0.0f)
    val loaded = MutableLiveData(firstRun)

    /**
     * The screen is set and suppressed before show, so the dialog appears over an already
     * suppressed screen.
     */
    init {
        core.screenController.setScreen(EmptySessionListener(core))
        core.screenController.suppressed = true

        startSetup()
        core.dialogManager.show(this)
    }

    private fun startSetup() {
        if (!firstRun) {
            NewItemsTracker(core, this)
        } else {
            loaded.value = true
        }
    }

    fun onItemsLoaded(list: List<ItemInfo>, callback: CompletionCallback) {
        core.shortcutManager.dispatchDiff(
            emptyList(),
            list,
            emptyList()
        )
        loaded.value = true
        core.analytics.setReady(true)
        core.themeHelper.reloadWallpaperColors()
        callback.onComplete()
    }

    override fun createPresenter(host: DialogHost) =
        FirstStartSubActivity(host, this)


    fun markInitialized() {
        initialized = true
        core.analytics.setSetupDone(true)
    }

    override fun onBackPressed() = false

    override val canDismiss get() = false

    /**
     * The analytics and preference writes happen only when this is not a first run, while the
     * screen is unsuppressed in both cases.
     */
    fun completeSetup() {
        if (!firstRun) {
            core.analytics
                .setItemCount(core.shortcutManager.allItems.size)

            core.preferences.edit().run {
                putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 395)
                putInt("dralalio.launcher.key.BOOT_STATE", 1)
                apply()
            }
        }

        core.screenController.run {
            suppressed = false
            showHomeScreen()
        }
    }


}
