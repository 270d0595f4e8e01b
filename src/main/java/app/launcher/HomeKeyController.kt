/*
 * Drives a launcher's home activity from lifecycle callbacks, home key presses, and permission and
 * activity results. onStart and onStop toggle isStarted, which gates key and pause handling.
 * onActivityPaused opens a search session by setting isSearchVisible, and onActivityResumed closes
 * it. Stored timestamps decide whether a pause returns to home or restores the previous dialog.
 * Permission and activity results are forwarded to the host's event bus.
 */
package app.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.ui.HomeActivity

class HomeKeyController(private val host: LauncherCore) {

    /**
     * The cast throws if the service lookup returns null or another type, so construction fails.
     */
    init {
        // Fails early when the input method service is not available
        host.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Milliseconds since epoch. Despite the names, lastLeaveTime is written on resume and
     * lastTouchTime on pause.
     */
    private var lastHomeKeyTime = 0L
    private var lastLeaveTime = 0L
    private var lastTouchTime = 0L

    /**
     * isSearchVisible stays true from a handled pause until the next resume while started.
     */
    private var isSearchVisible = false
    private var isStarted = false

    private fun notifyStateChanged() {
        host.screenController.forceShowHomeScreen()
    }

    fun startTracking() {
        host.stateTracker().start()
    }

    /**
     * Returns false while the scrollbar is dragged, true when a dialog was dismissed or
     * fromBlackList is set, and otherwise the result of showHomeScreen.
     */
    fun showSearch(fromBlackList: Boolean = false): Boolean {
        if (host.scrollbarController.isDragging()) return false
        // dismiss runs before the flag is checked, so a dialog is dismissed on the fromBlackList
        // path too, which then continues.
        if (host.dialogManager.dismiss(false) && !fromBlackList) return true
        if (fromBlackList) {
            host.screenController.forceShowHomeScreen()
        } else {
            if (host.screenController.showHomeScreen()) return true
        }
        return fromBlackList
    }

    private fun showSearchAsSession(newLeaveTime: Long) {
        if (isStarted && !isSearchVisible) {
            isSearchVisible = true
            NotificationListener.attachCallback(host.notificationManager)
            host.clearSettings()
            host.eventBus.notifyFrame(newLeaveTime)
        }
    }

    fun onHomeKeyPressed(activity: HomeActivity, hasFocus: Boolean) {
        if (!isStarted) return

        val now = System.currentTimeMillis()
        // Presses within 300 ms of the last accepted one are ignored. With an accepted press at
        // 1000, a press at 1250 is dropped, while one at 1301 is taken.
        if (now <= lastHomeKeyTime + 300) return

        lastHomeKeyTime = now
        activity.setHomeKeyPressed(true)

        // Acts only with window focus and when no pause was recorded in the last 300 ms.
        if (hasFocus && now > lastTouchTime + 300) {
            val defaultItemKey = host.screenController.getCurrentPanel()
            // Home search opens only on the home item, with the preference on, no actions dialog
            // and no popup open.
            val openHomeSearch = defaultItemKey == ItemKey.HOME && host.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false) && !host.actionsManager.hasDialog() && !host.dialogManager.hasCurrent()

            if (openHomeSearch) {
                host.screenController.openSearch()
                return
            }

            showSearch(true)
        }
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissions.isEmpty()) return

        // Duplicates of one permission pass, but differing permissions make require throw
        // IllegalArgumentException.
        val distinctPermissions = permissions.toSet()
        require(distinctPermissions.size == 1)

        // Only the first result is read, and an empty results array counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

        host.eventBus.notifyPermissionResult(activity, requestCode, permissions.first(), granted)
    }

    fun onStart() {
        // Set first so the guard in showSearchAsSession passes.
        isStarted = true
        startTracking()
        showSearchAsSession(System.currentTimeMillis())
        notifyStateChanged()
    }

    fun onStop() {
        // The tracker is stopped even if never started. Listeners are notified only on a real
        // transition.
        host.stateTracker().stop()
        if (isStarted) {
            isStarted = false
            notifyStateChanged()
        }
    }

    /**
     * Not a pure query: when started, it runs showSearch, which may dismiss dialogs or switch
     * screens.
     */
    fun isSearchAvailable(): Boolean {
        return if (isStarted) {
            showSearch()
        } else false
    }

    fun onActivityPaused(activity: HomeActivity) {
        lastTouchTime = System.currentTimeMillis()
        host.stateTracker().setPaused(true)
        if (isStarted && !isSearchVisible) {
            // After resuming at 10000, a pause at 13500 resets toward home, while a pause at 12000
            // restores the dialog instead.
            if (lastTouchTime > lastLeaveTime + 3000) {
                val itemKey = host.screenController.getCurrentPanel()
                if (itemKey == ItemKey.HOME || itemKey == ItemKey.ALL || itemKey == ItemKey.SEARCH) {
                    showSearch(true)
                    if (itemKey != ItemKey.HOME) {
                        host.screenController.resetScreen()
                        // Posted so focus is requested after resetScreen and the current message
                        // finish.
                        Handler().post { activity.homeController.focusSearch() }
                    }
                }
            } else {
                host.dialogManager.restore()
            }
            host.screenController.updateTimedItems(lastTouchTime)
            // Marks the session open, so later pauses skip this block until a resume.
            showSearchAsSession(lastTouchTime)
        }
    }

    fun onActivityResumed() {
        if (isStarted && isSearchVisible) {
            isSearchVisible = false
            host.scrollbarController.reset()
            host.eventBus.notifyFrameEnd()
        }
        host.stateTracker().setPaused(false)
        NotificationListener.clearCallback()
        // This resume time is the base for the 3000 ms check in onActivityPaused.
        lastLeaveTime = System.currentTimeMillis()
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        host.eventBus.notifyActivityResult(activity, requestCode, resultCode, data)
    }

    companion object

}
