package app.launcher

import androidx.recyclerview.widget.RecyclerView
import app.SearchScreen
import dralalio.launcher.scrollbar.ScrollbarModel
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.notification.NotificationGroupHolder
import dralalio.launcher.savesystem.DiffListener
import dralalio.launcher.util.CallbackRegistry
import dralalio.launcher.util.KustomVariableSender
import dralalio.launcher.util.PackageUserKey

class ScreenController(private val host: LauncherCore) : DiffListener {

    lateinit var allAppsScreen: AllAppsScreen
    lateinit var homeScreen: HomeFragment

    var screen: SessionListener = EmptySessionListener(host)
        private set

    val adapter: ItemViewHolderFactory = ItemViewHolderFactory(host)
    val observers = CallbackRegistry<ActivityTask>()

    var inTransition = false
        private set

    /** The toolbar and button state of the current screen, for the home activity. */
    val appearance = ScreenAppearance()

    val pool: RecyclerView.RecycledViewPool = RecycledPool(0, 0, adapter)

    /** The usage counting's settings, read by the usage dump. */
    val usageSettings by lazy { UsageSettings(host.usageStats) }

    /** Opens the search screen over the home screen; true when it was switched to. */
    fun openSearch(): Boolean = setScreen(SearchScreen(host))

    /** Opens the hidden apps (the blacklist feed) for picking which apps stay hidden; true when it was switched to. */
    fun showHiddenApps(): Boolean = setScreen(object : SelectItemInfoScreen(host, ItemKey.BLACKLIST, host.feed.itemsOf(FeedHost.BLACKLIST), false) {
        override fun updateItems(items: List<ItemInfo>) {
            host.feed.getFeed(FeedHost.BLACKLIST)?.replaceItems(items)
            dismissSelection()
        }
    })

    /** Opens the feed's items for editing; the chosen items replace them. True when it was switched to. */
    fun showFeed(feed: Feed, reorderable: Boolean): Boolean = setScreen(object : SelectItemInfoScreen(host, ItemKey.CONTEXTUAL_APP_SELECTION, feed.getItems(), reorderable) {
        override fun updateItems(items: List<ItemInfo>) {
            feed.replaceItems(items)
        }
    })

    /** A submitted query that is no command: the search is emptied. */
    fun clearSearch() {
        (screen as? SearchScreen)?.updateQuery("")
    }

    /** The FAB shows the current screen's icon: a click runs the screen's own search, else opens the search screen. */
    fun openFab() {
        val current = screen
        // A picker's button is its done icon: a click confirms the selection.
        if (current is SelectItemInfoScreen) return current.onResume()
        if (current is SearchBarController.Callbacks && current.onSearchRequested()) return
        openSearch()
    }

    /** A long press on the FAB starts the screen's assistant, where it has one. */
    fun onLongPressed() {
        (screen as? SearchBarController.Callbacks)?.startAssist()
    }

    /** An upward fling on the FAB opens the search; true when it did. */
    fun canDrop(): Boolean = openSearch()

    override fun dispatchDiff(list: List<ItemInfo>, list2: List<ItemInfo>, list3: List<ItemInfo>) {
        // The shown screen builds its rows again from the changed apps.
        resetScreen()
        // Rows of changed apps (a new label) are bound again; the rebuilt rows look the same.
        adapter.getItems().forEachIndexed { i, row -> if (row is AbstractAppItem && row.getItem() in list3) adapter.onItemChanged(i) }
        refresh()
    }

    fun notifyRangeChanged(i: Int, i2: Int) {
        adapter.notifyRangeChanged(i, i2)
    }

    fun refresh() {
        adapter.reloadChildren()
    }

    fun setScreen(f: SessionListener, force: Boolean = false): Boolean {
        // A screen with the same key is not switched to unless forced; force also bypasses
        // suppressed.
        if (force || (!suppressed && screen.getKey() != f.getKey())) {
            switchScreen(f)
            return true
        }
        return false
    }

    private fun switchScreen(f: SessionListener) {
        // Switching from inside another switch would leave old and new screens half torn down, so
        // nested calls fail here.
        require(!inTransition) { "Updated screen during screen transition" }
        inTransition = true
        // The outgoing screen is cleaned and unregistered before the field changes, so those calls
        // reach the old screen.
        screen.clearDirty()
        if (screen.isSelectable()) {
            screen.unregister()
        }
        screen = f
        // Sent after the field is replaced, so the variable reflects the new screen.
        host.kustomVariableSender.sendScreenVar();
        if (f.isSelectable()) {
            f.notifyChanged()
        }
        // The flag is cleared before reloading children, so a reload that triggers another switch
        // is allowed.
        inTransition = false
        appearance.update(f)
        screen.reloadChildren()
        f.onAttached()
    }

    fun showAllAppsScreen(): Boolean {
        return setScreen(allAppsScreen)
    }

    fun returnToHomeScreen(): Boolean {
        return setScreen(ScreenTransition(host, homeScreen))
    }

    fun moveItem(itemIndexFrom: Int, itemIndexTo: Int): Boolean {
        if (itemIndexFrom == itemIndexTo) {
            return false
        }
        // Visibility is checked on the target slot's item, not the dragged one.
        val item = adapter.getItems()[itemIndexTo]
        if (!isPanelVisible(item)) {
            return false
        }
        return screen.canDrop(itemIndexFrom, itemIndexTo)
    }

    fun updateInfoItems() {
        for (item in adapter.getItems()) {
            if (item is InfoItemHolder) {
                item.info.updateInfo(host, null, item, null)
                // Only the first info or market-search item is handled; the loop ends at whichever
                // comes first.
                return
            }
            if (item is MarketSearchBinder) {
                item.openMarketSearch(null)
                break;
            }
        }
    }

    /** Scrolls the list to the first info or market-search row, the rows updateInfoItems handles. */
    fun scrollToItemInfo(list: ScrollbarModel) {
        val index = adapter.getItems().indexOfFirst { it is InfoItemHolder || it is MarketSearchBinder }
        if (index >= 0) list.scrollToPosition(index)
    }

    fun isSameScreen(f: SessionListener): Boolean {
        return screen == f
    }

    fun replaceItems(list: List<AbstractLauncherItem>, pos: Boolean) {
        adapter.replaceAll(list, pos)
        host.dialogs.itemsLive.value = list
    }

    fun notifyAllChanged() {
        // Range size comes from the current screen's children, which may differ from the adapter's
        // item count if they are out of sync.
        adapter.notifyRangeChanged(0, screen.getChildren().size)
    }

    fun forceShowHomeScreen(): Boolean {
        return setScreen(homeScreen, true)
    }

    fun updateTimedItems(l: Long) {
        for ((k, item) in adapter.getItems().withIndex()) {
            if (item is NotificationGroupHolder) {
                if (!item.notification.isTimeWithin(l)) {
                    continue
                }
                // Only groups whose notification reports an update due at time l are rebound, with
                // change payload 3.
                adapter.notifyChanged(k, 3)
            }
        }
    }

    fun resetScreen() {
        screen.onAttached()
    }

    fun initialize() {
        homeScreen = HomeFragment(host, adapter)
        allAppsScreen = AllAppsScreen(host, homeScreen)
        // Event-bus registration happens last, after both screens exist, since other members read
        // the lateinit fields.
        host.shortcutManager.addListener(this)
        // The launcher starts on the home screen; the list of all apps is built for its scrollbar.
        showHomeScreen()
        allAppsScreen.onAttached()
    }

    fun isScreenVisible(): Boolean {
        return screen.isReorderable()
    }

    fun getCurrentPanel(): ItemKey? {
        return screen.getKey()
    }

    fun removeItemAt(i: Int) {
        adapter.onItemChanged(i)
    }

    fun notifyRangeMoved(i: Int, i2: Int) {
        adapter.notifyItemMoved(i, i2)
    }

    fun isReady(): Boolean {
        return screen.isVisible()
    }

    fun refreshMatchingItems(entry: ItemInfoEntry) {
        val info = entry.info
        val items = adapter.getItems()
        for (i in 0 until items.size) {
            val item = items[i]
            if (item is ItemInfoEntry) {
                // Every adapter entry sharing this info is refreshed, not just the first match.
                if (item.info == info) {
                    item.updateInfoItems()
                    adapter.notifyChanged(i, 1)
                }
            }
        }
    }

    fun showAddFavorites(): Boolean {
        return setScreen(AddFavoritesAction(host, null))
    }

    fun showHomeScreen(): Boolean {
        return setScreen(homeScreen)
    }

    fun clearScreenItems() {
        screen.clearItems()
    }

    fun isPanelVisible(item: AbstractLauncherItem): Boolean {
        if (item !is PanelItem) {
            return false
        }
        return item.isVisible()
    }

    fun setFilters(list: List<PackageUserKey>) {
        homeScreen.refreshItems(list)
        allAppsScreen.refreshItems(list)
    }

    fun moveAndRefresh(itemIndexFrom: Int, itemIndexTo: Int) {
        // The removal is notified as a move from the old index to the new one.
        adapter.onItemRemoved(itemIndexFrom)
        adapter.notifyItemMoved(itemIndexFrom, itemIndexTo)
    }

    /**
     * While true, setScreen refuses switches unless forced.
     */
    var suppressed = false

    fun showPrompts(): Boolean {
        return setScreen(PromptScreen(host))
    }

    fun dispose() {
        host.shortcutManager.removeListener(this)
    }
}
