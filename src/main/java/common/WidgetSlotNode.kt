package common

import app.launcher.Feed
import app.launcher.FeedHost
import app.launcher.ItemBase
import app.launcher.ItemInfo
import dralalio.launcher.core.AppComponent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The home screen's widget slot: the saved home widget feed, which holds at most one widget.
 * Replacing the widget tells the replace listeners which item left the slot.
 */
class WidgetSlotNode(host: FeedHost, app: AppComponent) : Feed(host, app, FeedHost.HOME_WIDGET, 0) {

    interface ReplaceListener {
        fun onReplaced(index: Int, oldItem: ItemInfo?, newItem: ItemInfo?)
    }

    /**
     * Copy-on-write lists let a listener add or remove itself during a notification; addIfAbsent
     * keeps out duplicates.
     */
    private val replaceListeners = CopyOnWriteArrayList<ReplaceListener>()
    private val screens = CopyOnWriteArrayList<ItemBase>()

    fun addReplaceListener(listener: ReplaceListener) {
        replaceListeners.addIfAbsent(listener)
    }

    /** Screens that show the widget hear of each replace through onItemReplaced. */
    fun addListener(screen: ItemBase) {
        screens.addIfAbsent(screen)
    }

    fun removeListener(screen: ItemBase) {
        screens.remove(screen)
    }

    val currentItem: ItemInfo?
        get() = getItems().firstOrNull()

    /** A null item empties the slot (the widget is removed). */
    fun replaceWidget(item: ItemInfo?) {
        // Read before replacing, or it would already be the new item.
        val old = currentItem
        // A null item gives an empty list, which empties the slot.
        replaceItems(listOfNotNull(item))
        // The index handed on is the slot's source type (HOME_WIDGET), which the screens check.
        for (listener in replaceListeners) listener.onReplaced(getSourceType(), old, item)
        // Screens hear after the replace listeners.
        for (screen in screens) screen.onItemReplaced(getSourceType(), old, item)
    }
}
