package app.launcher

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
    @Suppress("UNUSED_PARAMETER") snapshot: DatabaseSnapshot,
) : CoroutineScope {
    private val feeds = ArrayList<Feed>()

    override val coroutineContext: CoroutineContext
        get() = component.coroutineContext

    /** Registers a default feed and loads its saved items, in their saved order. */
    fun addItems(feed: Feed) {
        synchronized(feeds) { feeds.add(feed) }
        val rows = component.dataBase.feedDao().getAll(feed.getMode())
            .filter { it.start == feed.getSourceType() }
            .sortedBy { it.oldEntryAllFlags }
        feed.setItems(shortcutManager.resolveShortcuts(rows.map { it.oldEntry }))
    }

    /** The default feed of the given source type, once it has registered. */
    fun getFeed(sourceType: Int): Feed? = synchronized(feeds) { feeds.find { it.getSourceType() == sourceType } }

    /** Replaces the saved rows of one feed with the given items, in list order. */
    fun writeFeed(sourceType: Int, mode: Int, items: List<ItemInfo>) {
        val dao = component.dataBase.feedDao()
        dao.clearFeed(sourceType, mode)
        dao.insertAll(items.mapIndexed { index, item -> ShortcutRange(sourceType, mode, item.record, index) })
    }
}
