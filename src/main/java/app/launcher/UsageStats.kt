package app.launcher

import dralalio.launcher.core.SaveSystemComponent

/** Launch counts of every app over UsageCounter's window (the Oc table), for the usage dump. */
class UsageStats(private val component: SaveSystemComponent) {
    class Entry(val name: String, val usage: Int)

    /** More launches than this make an app "often used": UsageCounter's high-usage minimum is one above it. */
    val threshold: Int
        get() = UsageCounter.HIGH_USAGE_MIN - 1

    /** Every app with its launch count; reads the database, so off the main thread. */
    val items: List<Entry>
        get() {
            // The same 14-day window as UsageCounter, so both read the same counts.
            val since = System.currentTimeMillis() - UsageCounter.WINDOW
            // Apps with no launch in the window are missing from the map and show 0.
            val counts = component.dataBase.usageDao().countSince(since).associate { it.item to it.count }
            // Unlike UsageCounter, nothing is filtered out.
            return component.shortcutManager.allItems.map { Entry(it.title, counts[it.record] ?: 0) }
        }
}

/** Settings of the usage counting: the statistics it keeps. */
class UsageSettings(val usageStats: UsageStats)
