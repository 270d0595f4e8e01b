package app

import app.launcher.AbstractLauncherItem
import app.launcher.DefaultScrollableItem
import app.launcher.ItemInfo
import app.launcher.ItemKey
import app.launcher.MarketSearchBinder
import app.launcher.SearchQuery
import app.launcher.SessionListener
import dralalio.launcher.core.LauncherCore

/**
 * The search screen: the apps whose name holds the typed query, in the list's sort order, and a
 * last row that searches the store for the query.
 */
class SearchScreen(core: LauncherCore) : SessionListener(core, ItemKey.SEARCH, emptyArray(), null) {
    private var query = ""

    /** True while nothing is typed: leaving the empty search goes back. */
    val isSearchAvailable: Boolean
        get() = query.isEmpty()

    /** Never null: the toolbar, with its search field, shows while the screen has a title. */
    override fun getTitle(): CharSequence = query

    fun updateQuery(text: String) {
        // Trimmed, so spaces alone count as an empty query and padding around a query does not
        // start a new search.
        val q = text.trim()
        // The same query after trimming leaves the rows as they are.
        if (q == query) return
        query = q
        setChildren(buildRows())
        // The new rows are stored either way; the list reloads only while isManaged.
        if (isManaged) reloadChildren()
    }

    private fun buildRows(): List<AbstractLauncherItem> {
        val rows = ArrayList<AbstractLauncherItem>()
        // An empty query gives no rows at all, not even the store search.
        if (query.isEmpty()) return rows
        val launcher = getLauncher()
        launcher.shortcutManager.allItems
            .filter { it.title.contains(query, ignoreCase = true) }
            .sortedWith(ItemInfo.getSortComparator(launcher))
            .mapTo(rows) { DefaultScrollableItem(launcher, 0, it) }
        rows.add(MarketSearchBinder(launcher, SearchQuery(query)))
        return rows
    }
}
