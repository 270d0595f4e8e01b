/*
 * Routes home-screen requests to the HomeActivity that is currently observing, and fans out frame
 * ticks and activity or permission results to registered listeners. Callers ask for work in one of
 * two ways. runAction passes an action and an optional payload through ActionHelper. queueAction
 * adds a payload-free action to a LiveData set that the activity drains. performAction then maps
 * each HomeAction to a call on that activity. observeActions and observeDialogs must be called
 * with the activity before any queued work or dialog callback can reach it. The remaining LiveData
 * fields carry UI state that other parts of the program read or observe.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.launcher.HomeAction.*
import dralalio.launcher.R
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ActionHelper
import dralalio.launcher.util.CallbackRegistry
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.ScreenshotHelper
import dralalio.launcher.util.SwitchCaseException
import ninja.sesame.lib.bridge.v1.SesameFrontend

class HomeActionDispatcher {
    /**
     * Both notify methods call every registered listener and ignore the Boolean each one returns.
     */
    interface ActivityListener {
        fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    /**
     * notifyFrame and notifyFrameEnd call these listeners in the order they were registered.
     */
    interface FrameListener {
        fun onFrame(frameTimeNanos: Long)
        fun onFrameEnd()
    }

    private val actionHelper = ActionHelper()

    /**
     * One slot shared by every runAction call. A second runAction made before the first action is
     * delivered replaces the payload.
     */
    private var pendingPayload : Any? = null

    /**
     * A LinkedHashSet keeps queue order and collapses duplicates. For example, queueing
     * SCROLL_TO_TOP twice before the observer runs performs it only once.
     */
    private val pendingActionsLive = MutableLiveData<LinkedHashSet<HomeAction>>(LinkedHashSet(2))
    private val frameListeners = ArrayList<FrameListener>()
    private val activityListeners = ArrayList<ActivityListener>()

    /**
     * Written only through setActionDialogShown; isActive reads it with null treated as false.
     */
    val actionLive = MutableLiveData<Boolean>()

    /**
     * True while the action dialog (the search) is shown, as last set by setActionDialogShown.
     */
    val isActive: Boolean
        get() = actionLive.value ?: false
    /**
     * Starts at false, so isBottomBarVisible reads false until something sets it.
     */
    val bottomBarVisibleLive = MutableLiveData(false)
    var isBottomBarVisible: Boolean
        get() = bottomBarVisibleLive.value ?: false
        set(value) { bottomBarVisibleLive.value = value }

    /**
     * Holds callbacks that each need an Activity; ActivityCallbackObserver runs them once
     * observeDialogs has been called.
     */
    private val dialogCallbacks = CallbackRegistry<ValueMapper<in Activity, Unit>>()

    /**
     * Starts with a non-null value, and setContentChange accepts only non-null values, so the !!
     * in contentChange does not throw.
     */
    private val contentChangeLive = MutableLiveData(ContentChange(0, 0))

    /** The latest artwork size posted by the media card. */
    val contentChange: ContentChange
        get() = contentChangeLive.value!!

    /**
     * LiveData.setValue must be called on the main thread, and observers are notified
     * synchronously.
     */
    fun setContentChange(change: ContentChange) {
        contentChangeLive.value = change
    }

    /**
     * observeForever is not tied to a lifecycle, so each register needs a matching unregister or
     * the observer stays attached.
     */
    fun register(observer: Observer<ContentChange>) = contentChangeLive.observeForever(observer)

    fun unregister(observer: Observer<ContentChange>) = contentChangeLive.removeObserver(observer)

    /**
     * Goes through the pending set rather than ActionHelper, so the action always runs with a null
     * payload.
     */
    fun requestScrollToTop() {
        queueAction(HomeAction.SCROLL_TO_TOP)
    }

    fun requestRecreateHome() {
        queueAction(HomeAction.RECREATE_HOME_ACTIVITY)
    }

    fun setActionDialogShown(show: Boolean) {
        actionLive.value = show
    }

    /**
     * The set starts non-null, so the add always happens; the reassignment on the following lines
     * is what triggers the observer.
     */
    fun queueAction(action: HomeAction) {
        pendingActionsLive.value?.apply {
            add(action)
        }
        // Re-set the same set so that observers are notified.
        pendingActionsLive.value = pendingActionsLive.value
    }

    /**
     * The pending-set observer is bound to the activity's lifecycle. Actions queued while the
     * activity is inactive wait until it becomes active, and it then receives the latest set.
     */
    fun observeActions(activity: HomeActivity) {
        actionHelper.observe(activity) { action ->
            performAction(activity, action, pendingPayload)
            // Cleared after each delivery so that a later action without a payload does not
            // receive a stale one.
            pendingPayload = null
        }

        pendingActionsLive.observe(activity) { actions ->
            for (action in actions) {
                performAction(activity, action, null)
            }
            // Emptying the set after running it keeps those actions from running again on the next
            // notification or after re-observation.
            actions.clear()
        }
    }

    /**
     * Dialog callbacks are delivered only while this activity's lifecycle allows it to observe.
     */
    fun observeDialogs(activity: AppCompatActivity) {
        dialogCallbacks.observe(activity, ActivityCallbackObserver(activity))
    }

    /**
     * The contains check keeps a listener from being registered twice, so it is notified once per
     * event.
     */
    fun addActivityListener(listener: ActivityListener) {
        if (!activityListeners.contains(listener)) {
            activityListeners.add(listener)
        }
    }

    fun removeActivityListener(listener: ActivityListener) {
        activityListeners.remove(listener)
    }

    fun addDialogCallback(callback: ValueMapper<in Activity, Unit>) {
        dialogCallbacks.add(callback)
    }

    /**
     * The payload is stored before enqueueing so that it is already set when the action is
     * delivered to performAction.
     */
    fun runAction(action: HomeAction, payload: Any? = null) {
        pendingPayload = payload
        actionHelper.enqueue(action)
    }

    fun addFrameListener(listener: FrameListener) {
        if (!frameListeners.contains(listener)) {
            frameListeners.add(listener)
        }
    }

    fun removeFrameListener(listener: FrameListener) {
        frameListeners.remove(listener)
    }

    /**
     * Runs directly over the live list, in registration order.
     */
    fun notifyFrame(frameTimeNanos: Long) {
        frameListeners.forEach { it.onFrame(frameTimeNanos) }
    }

    fun notifyFrameEnd() {
        frameListeners.forEach { it.onFrameEnd() }
    }

    fun notifyActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without disturbing this loop.
        for (listener in ArrayList(activityListeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    fun notifyPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) {
        for (listener in ArrayList(activityListeners)) {
            listener.onPermissionResult(activity, requestCode, permission, granted)
        }
    }

    /**
     * Actions that take a payload cast it with as?, so a missing or wrongly typed payload skips
     * the action. For example, TAP_ON_WALLPAPER with a String payload does nothing. Actions not
     * listed here fall into the empty else branch.
     */
    private fun performAction(activity: HomeActivity, action: HomeAction, payload: Any?) {
        when (action) {
            START_DRAG -> {
                val holder = payload as? RecyclerView.ViewHolder
                if (holder != null) {
                    activity.homeController.startDrag(holder)
                }
            }
            LAUNCH_SETTINGS -> {
                activity.openSettings()
            }
            SCROLL_TO_TOP -> {
                activity.homeController.scrollToTop()
            }
            SMOOTH_SCROLL_TO_TOP -> {
                activity.core.smoothScrollToTop()
            }
            SCROLL_CANCEL -> {
                // Nothing in this dispatcher sets isScrollingEnabled back to true.
                activity.core.isScrollingEnabled = false
            }
            SCROLL_RECYCLER_VIEW_CANCEL -> {
                activity.core.cancelRecyclerViewScroll()
            }
            SCROLL_TO_ITEM_INFO -> {
                activity.appComponent.screenController.scrollToItemInfo(activity.core)
            }
            BLOCK_TOUCH_INTERCEPTION -> {
                activity.homeController.setTouchInterceptionBlocked(true)
            }
            ALLOW_TOUCH_INTERCEPTION -> {
                activity.homeController.setTouchInterceptionBlocked(false)
            }
            RECREATE_HOME_ACTIVITY -> {
                activity.recreate()
            }
            CREATE_OR_UPDATE_WIDGET -> {
                activity.appComponent.widgetManager.continuePendingRequest(activity)
            }
            PEEK_STATUSBAR -> {
                activity.setStatusBarHidden(false, false)
            }
            HIDE_STATUSBAR -> {
                activity.setStatusBarHidden(true, false)
            }
            LAUNCH_STREAM -> {
                val intent = Intent(activity, NiagaraStreamActivity::class.java)
                activity.startActivity(intent)
                // Called straight after startActivity, so these animations apply to that
                // transition.
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
            }
            LAUNCH_PRO_UPGRADE -> {
                activity.openPurchasePro()
            }
            LAUNCH_SESAME_DIALOG -> {
                SesameFrontend.setIntegrationDialog(activity.appComponent.context,
                    R.layout.dialog_sesame_confirmation, R.id.button_positive, R.id.button_negative)
                SesameFrontend.showIntegrationDialog(activity)
            }
            MAKE_SCREENSHOT -> {
                ScreenshotHelper(activity.appComponent, activity, activity.container)
            }
            TAP_ON_WALLPAPER -> {
                val point = payload as? Point
                if (point != null) {
                    // If the window token is null, no tap is sent.
                    activity.getWindowToken()?.let { activity.appComponent.wallpaperThemeManager.sendWallpaperTap(it, point) }
                }
            }
            INSERT_SMART_REPLY -> {
                val charSequence = payload as? CharSequence
                if (charSequence != null) {
                    activity.backgroundController.insertSmartReply(charSequence)
                }
            }
            CONFIGURE_SHORTCUT -> {
                val shortcuts = payload as? ShortcutItems
                if (shortcuts != null) {
                    activity.appComponent.uiShortcutManager.requestPinShortcut(activity, shortcuts)
                }
            }
            OPEN_LOCATION_CHOOSER -> {
                activity.appComponent.atAGlancePresenter.getWeather()?.showLocationDialog(activity)
            }
            SHOW_EDIT_ICON_OR_NAME_DIALOG -> {
                // Unlike SHOW_HIDE_DIALOG, this passes the result of the cast on even when it is
                // null.
                DialogUtil.showEditAppDialog(activity, payload as? ItemInfo)
            }

            // These actions do not make sense in the Home
            OPEN_RENAME_ACTIVITY -> throw SwitchCaseException("Home activity should not get this callback")
            // Reaching either of these actions in the home activity throws instead of being
            // ignored.
            OPEN_CUSTOM_ICON_DIALOG -> throw SwitchCaseException("Home activity should not get this callback")

            // Dialogs
            SHOW_ACCESSIBILITY_SERVICE_BROKEN_DIALOG -> {
                activity.appComponent.lockScreenManager.showBrokenServiceDialog(activity)
            }

            SHOW_ACCESSIBILITY_SERVICE_PERMISSION_DIALOG -> {
                activity.appComponent.lockScreenManager.showServiceDisabledDialog(activity)
            }

            SHOW_LOCK_SCREEN_ROOT_DENIED_DIALOG -> {
                activity.appComponent.lockScreenManager.showRootDeniedDialog(activity)
            }

            SHOW_HIDE_DIALOG -> {
                val item = payload as? ItemInfo
                if (item != null) {
                    DialogUtil.showBlacklistDialog(activity.appComponent, activity, item)
                }
            }

            else -> {
            }
        }
    }

    /**
     * Invokes each callback emitted by the registry with the activity captured at construction.
     */
    private class ActivityCallbackObserver(private val activity: AppCompatActivity)
            : Observer<ValueMapper<in Activity, Unit>> {
        override fun onChanged(t: ValueMapper<in Activity, Unit>) {
            t(activity)
        }
    }
}
