/*
 * Shows and tracks the actions dialog for a launcher item through the host's dialog manager. No
 * dialog state is kept here: the current dialog is whatever the dialog manager shows, as long as
 * it is an ActionsDialog. Opening loads shortcut items on the IO dispatcher and notification
 * chips, anchors the dialog at the view's center, shows it and reports the selection change.
 * Dismissing or saving reports the item going to null. A pending reply keeps a non-empty sequence
 * with its timestamp for a LaunchItem's component until it is cleared.
 */
package app.launcher

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.notification.NotificationChipItem
import dralalio.launcher.notification.NotificationReply as NotificationEvent
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.PackageUserKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsManager(private val host: LauncherCore) {
    companion object {
        /** The item whose actions are shown changed (a dialog opened or closed). */
        const val SELECTION_CHANGED = 5
    }

    /** Told when the item whose actions are shown changes. */
    interface SelectionListener {
        fun onSelectionEvent(event: Int, oldItem: ItemInfo?, newItem: ItemInfo?)
    }

    /**
     * Listeners are called in the order they were added, and adding one twice makes it get each
     * event twice.
     */
    private val selectionListeners = ArrayList<SelectionListener>()

    fun addListener(listener: SelectionListener) {
        selectionListeners.add(listener)
    }

    /** The item whose actions dialog is showing, or null. */
    fun currentItem(): ItemInfo? = currentDialog()?.item

    private fun notifySelection(oldItem: ItemInfo?, newItem: ItemInfo?) {
        selectionListeners.forEach { it.onSelectionEvent(SELECTION_CHANGED, oldItem, newItem) }
    }

    class PendingReply(
        val action: ComponentUserKey,
        val timestamp: Long,
        val sequence: CharSequence
    )

    var pendingReply: PendingReply? = null
        private set

    fun insertSmartReply(event: NotificationEvent, sequence: CharSequence) {
        // The event reaches the open dialog, if any, before the insert action runs on the event
        // bus.
        handleNotification(event)
        host.eventBus.runAction(HomeAction.INSERT_SMART_REPLY, sequence)
    }

    fun hasDialog(): Boolean {
        return currentDialog() != null
    }

    fun setPendingReply(dialog: ActionsDialog, sequence: CharSequence?) {
        // A null or empty sequence keeps any earlier pending reply.
        if (sequence.isNullOrEmpty()) return
        val item = dialog.item
        // Any other item type records nothing.
        if (item is LaunchItem) {
            pendingReply = PendingReply(item.componentKey, System.currentTimeMillis(), sequence)
        }
    }

    fun clearPendingReply() {
        pendingReply = null
    }

    private suspend fun loadActionShortcuts(item: ItemInfo): List<AbstractLauncherItem> {
        return withContext(Dispatchers.IO) {
            val slots = host.uiShortcutManager.getItems(item)
            // Each shortcut's index is its slot's position in the list returned for the item.
            slots.mapIndexed { i, s -> ActionShortcut(host, s, i) }
        }
    }

    private suspend fun fetchActions(item: ItemInfo): List<NotificationChipItem> {
        // Custom smart actions are added first so that the expanded items read next can include
        // them.
        host.notificationManager.addCustomSmartActionsIfNecessary(item.helper)
        return host.notificationManager.getExpandedNotificationItems(item.helper)
    }

    fun open(item: ItemInfo, view: View) {
        host.launch {
            val shortcuts = loadActionShortcuts(item)
            val notificationShortcuts = fetchActions(item)

            // Anchor the dialog at the center of the view on screen
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Example: a view at (100, 200) that is 50 by 31 anchors at (125, 215), because 15.5
            // truncates to 15.
            val point = Point(
                location[0] + (view.width / 2f).toInt(),
                location[1] + (view.height / 2f).toInt()
            )

            val dialog = ActionsDialog(
                host,
                item,
                point,
                notificationShortcuts,
                shortcuts
            )
            // This is read before showing, because afterwards currentItem returns the new dialog's
            // item.
            val oldItem = currentItem()
            host.dialogManager.show(dialog)
            notifySelection(oldItem, item)
            host.kustomVariableSender.sendScreenVar()
        }
    }

    fun currentDialog(): ActionsDialog? {
        return host.dialogManager.current as? ActionsDialog
    }

    fun handleNotification(event: NotificationEvent): Boolean {
        // Returns false when no actions dialog is showing.
        return currentDialog()?.handleNotification(event) ?: false
    }

    fun dismissDialog(): Boolean {
        // Listeners hear nothing when there is no dialog to close.
        if (!hasDialog()) return false
        val oldItem = currentItem()
        host.dialogManager.dismiss(false)
        notifySelection(oldItem, null)
        return true
    }

    /** The screen's rows changed: an open actions dialog whose item left the screen on view closes. */
    fun save(screen: SessionListener, backPressed: Boolean) {
        val item = currentItem() ?: return
        if (host.screenController.screen !== screen) return
        // Children that are not AbstractAppItem never match, so if no child holds the item the
        // dialog closes.
        if (screen.getChildren().none { (it as? AbstractAppItem)?.getItem() == item }) {
            host.dialogManager.dismiss(backPressed)
            notifySelection(item, null)
        }
    }

    /** A row of the open dialog was swiped away. */
    fun onScrolled(position: Int) {
        currentDialog()?.onScrolled(position)
    }

    fun scrollTo(position: Int) {
        currentDialog()?.adapter?.selectItem(position)
    }

    fun selectAction(key: PackageUserKey? = null, animate: Boolean = false) {
        val dialog = currentDialog() ?: return
        // A null key matches any dialog; otherwise it must equal the item's helper.
        if (key != null && key != dialog.item.helper) return
        dialog.selectAction(animate)
    }
}
