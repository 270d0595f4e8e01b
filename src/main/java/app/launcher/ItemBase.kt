package app.launcher

import dralalio.launcher.savesystem.DiffListener

/**
 * Listens to the feeds (favorites, most used, blacklist, ...) of the given source types and to
 * the app list. Each feed change arrives with the feed's source type as its position.
 */
abstract class ItemBase(private val sourceTypes: Array<Int>) : DiffListener {

    /**
     * With no source types, canRemoveItem is always false.
     */
    constructor() : this(emptyArray())

    /** Whether this listener follows the feed of the given source type. */
    fun canRemoveItem(sourceType: Int): Boolean = sourceType in sourceTypes

    /**
     * A removal is reported as a change of that item, through onItemChanged(position, item).
     */
    fun removeItem(sourceType: Int, item: ItemInfo) = onItemChanged(sourceType, item)

    fun insertItem(sourceType: Int, item: ItemInfo) = onItemInserted(sourceType, item)

    /**
     * Reaches onItemsMoved, and by default ends as a bare feed change.
     */
    fun applyChanges(sourceType: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>) =
        onItemsMoved(sourceType, oldItems, newItems)

    /** The feed of the given source type changed; the finer callbacks below end here. */
    open fun onItemChanged(position: Int) {
        // A bare feed change becomes an empty update, so overriding onItemsChanged alone catches
        // every feed change as well as app list diffs.
        onItemsUpdated(emptyList(), emptyList(), emptyList())
    }

    /** An item left the feed of the given source type. */
    open fun onItemChanged(position: Int, newItem: ItemInfo) = onItemChanged(position)

    open fun onItemInserted(position: Int, item: ItemInfo) = onItemChanged(position)

    open fun onItemsMoved(position: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>) = onItemChanged(position)

    /**
     * idx is passed on as the feed's position.
     */
    open fun onItemReplaced(idx: Int, oldItem: ItemInfo?, newItem: ItemInfo?) = onItemChanged(idx)

    /** The app list changed. */
    override fun dispatchDiff(added: List<ItemInfo>, removed: List<ItemInfo>, changed: List<ItemInfo>) =
        onItemsUpdated(added, removed, changed)

    /**
     * The argument order changes here: (added, removed, changed) becomes (removed, changed,
     * added).
     */
    open fun onItemsUpdated(added: List<ItemInfo>, removed: List<ItemInfo>, changed: List<ItemInfo>) =
        onItemsChanged(removed, changed, added)

    /** A listener that keeps no list of its own has nothing to update; screens override this. */
    open fun onItemsChanged(removed: List<ItemInfo>, moved: List<ItemInfo>, added: List<ItemInfo>) = Unit
}
