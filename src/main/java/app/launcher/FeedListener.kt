package app.launcher

/**
 * Edits of a feed's item list.
 */
interface FeedListener {
    fun addItems(items: List<ItemInfo>)

    fun removeItemsAndNotify(items: List<ItemInfo>)

    fun replaceItems(items: List<ItemInfo>)

    fun hasItems(): Boolean
}
