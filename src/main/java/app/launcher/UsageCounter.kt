package app.launcher

import dralalio.launcher.core.SaveSystemComponent

/**
 * Counts the launches of the last two weeks (Oc table) per item: the items launched at least
 * HIGH_USAGE_MIN times, most launched first, less those the user keeps out of "most used".
 * Reads the database, so it runs off the main thread.
 */
class UsageCounter(private val component: SaveSystemComponent) {

    class Result(val count: Int, val apps: List<ItemInfo>)

    fun countHighUsage(): Result {
        val since = System.currentTimeMillis() - WINDOW
        /**
         * An item in either list is left out.
         */
        val blocked = component.feed.itemsOf(FeedHost.MOST_USED_BLACKLIST).toSet() +
            component.feed.itemsOf(FeedHost.BLACKLIST)
        /**
         * The count filter runs before the shortcut lookup, and items with no shortcut are
         * dropped.
         */
        val apps = component.dataBase.usageDao().countSince(since)
            .filter { it.count >= HIGH_USAGE_MIN }
            .mapNotNull { component.shortcutManager.getShortcut(it.item) }
            .filter { it.isAvailable && it !in blocked }
        /**
         * count always equals apps.size.
         */
        return Result(apps.size, apps)
    }

    companion object {
        /**
         * 14 days in milliseconds: 1,209,600,000.
         */
        const val WINDOW = 14L * 24 * 60 * 60 * 1000
        const val HIGH_USAGE_MIN = 3
    }
}
