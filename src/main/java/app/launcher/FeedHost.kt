package app.launcher

import common.WidgetSlotNode
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.ShortcutManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the default feeds (favorites, most used, blacklist, ...), fills each with its saved items
 * when it registers, and saves a feed's items in the Feed table.
 */
class FeedHost(
    private val component: SaveSystemComponent,
    private val shortcutManager: ShortcutManager,
    private val snapshot: DatabaseSnapshot,
) : CoroutineScope {
    /**
     * Declared before the feeds below because each Feed registers into this list while it is
     * built. The list must already exist at that point.
     */
    private val feeds = ArrayList<Feed>()

    /** The default feeds; each registers here and loads its saved items as it is made. */
    val favorites = Feed(this, component, FAVORITES, 0)
    val mostUsed = Feed(this, component, MOST_USED, 0)
    /** The home screen's widget slot (the home widget feed). */
    val widgetNode = WidgetSlotNode(this, component)

    init {
        // These feeds are kept only through registration. Reach them with getFeed(type) or
        // itemsOf(type).
        for (type in arrayOf(MEDIA, IMPORTED, MOST_USED_BLACKLIST, BLACKLIST)) {
            Feed(this, component, type, 0)
        }
    }

    override val coroutineContext: CoroutineContext
        get() = component.coroutineContext

    /** Registers a default feed and loads its saved items (read at start), in their saved order. */
    fun addItems(feed: Feed) {
        synchronized(feeds) { feeds.add(feed) }
        val rows = snapshot.widgets
            .filter { it.start == feed.getSourceType() }
            .sortedBy { it.oldEntryAllFlags }
        feed.setItems(shortcutManager.resolveShortcuts(rows.map { it.oldEntry }))
    }

    /** Removes the item from every default feed that holds it. */
    fun removeItem(item: ItemInfo) {
        // Iterates a copy, so feeds can register while items are being removed.
        for (feed in synchronized(feeds) { ArrayList(feeds) }) feed.removeItemsAndNotify(listOf(item))
    }

    /** The default feed of the given source type, once it has registered. */
    fun getFeed(sourceType: Int): Feed? = synchronized(feeds) { feeds.find { it.getSourceType() == sourceType } }

    /** Tells the feed listeners that the items of the default feeds they follow changed. */
    fun notifyChanged() {
        // Types are read under the lock, and listeners are called outside it.
        val types = synchronized(feeds) { feeds.map { it.getSourceType() } }
        for (listener in component.getFeedListeners()) {
            // Each listener hears once for each type that its canRemoveItem accepts.
            types.filter { listener.canRemoveItem(it) }.forEach { listener.onItemChanged(it) }
        }
    }

    /** The action feed (mode 1) saved under the item's id, with its items in order; none while empty. */
    fun getFeed(item: ItemInfo): Feed? {
        val id = item.record.id
        val rows = component.dataBase.feedDao().getAll(1).filter { it.start == id }.sortedBy { it.oldEntryAllFlags }
        // An action feed with no saved rows is reported as absent, not as empty.
        if (rows.isEmpty()) return null
        // A new Feed is built on every call. The item id takes the source type's place.
        return Feed(this, component, id, 1, shortcutManager.resolveShortcuts(rows.map { it.oldEntry }))
    }

    /** The feed of a contextual profile (mode 2, under the profile's id), with its saved items. */
    fun getFeedFor(profileId: Int): Feed = Feed(this, component, profileId, 2,
        shortcutManager.resolveShortcuts(component.dataBase.profileStore.getItemsForProfile(profileId, 2)))

    /** The items of the default feed of the given source type; none while it does not exist. */
    fun itemsOf(sourceType: Int): List<ItemInfo> = getFeed(sourceType)?.getItems() ?: emptyList()

    /** Replaces the saved rows of one feed with the given items, in list order. */
    fun writeFeed(sourceType: Int, mode: Int, items: List<ItemInfo>) {
        val dao = component.dataBase.feedDao()
        // Clear, then insert: positions become 0..n-1 in list order, so three items get 0, 1 and
        // 2.
        dao.clearFeed(sourceType, mode)
        dao.insertAll(items.mapIndexed { index, item -> ShortcutRange(sourceType, mode, item.record, index) })
    }

    companion object {
        /**
         * These values are written into the Feed rows. Changing one separates it from the rows
         * already saved.
         */
        const val MEDIA = 1
        const val IMPORTED = 2
        const val FAVORITES = 4
        const val HOME_WIDGET = 5
        const val MOST_USED = 6
        const val MOST_USED_BLACKLIST = 7
        const val BLACKLIST = 9
    }
}
