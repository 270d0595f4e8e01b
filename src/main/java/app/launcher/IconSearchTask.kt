package app.launcher

import dralalio.launcher.core.LauncherCore
import dralalio.launcher.icon.IconGroup
import dralalio.launcher.icon.IconResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the icons whose title (CustomIconHSI.formatTitle of the entry name) contains the query,
 * ignoring case, and hands them to the search screen. A query that extends the previous one
 * narrows the previous results instead of searching all groups again.
 */
class IconSearchTask(
    launcher: LauncherCore,
    target: IconSearchItem,
    sourceIcons: List<IconGroup>,
    previous: List<CustomIconHSI>,
    previousQuery: String?,
    query: String,
    loader: SearchLoader,
) {
    /**
     * Keeps the query exactly as typed, untrimmed and in its case, beside the results it produced.
     */
    class Result(private val query: String, private val results: List<CustomIconHSI>) {
        fun query(): String = query
        fun results(): List<CustomIconHSI> = results
    }

    init {
        loader.load {
            val q = query.trim().lowercase()
            // Narrowing works because a title that contains q also contains every prefix of q. A
            // blank previous query is a prefix of any query, so it also narrows.
            val found = if (previousQuery != null && q.startsWith(previousQuery.trim().lowercase())) {
                previous.filter { matches(it.item, q) }
            } else {
                // Titles are matched off the main thread; the rows are made back on it.
                withContext(Dispatchers.Default) {
                    // The same resId can appear in several groups. Each is taken only at its first
                    // occurrence, before its title is even tested.
                    val seen = HashSet<Int>()
                    sourceIcons.asSequence().flatMap { it.icons.asSequence() }
                        .filter { seen.add(it.resId) && matches(it, q) }
                        .toList()
                }.map { CustomIconHSI(launcher, target, it) }
            }
            // Results go out with the untrimmed query, not the lowercased q.
            target.onSearchResults(Result(query, found))
        }
    }

    /**
     * This is a case-insensitive substring test on the formatted title, so an empty q matches
     * every icon.
     */
    private fun matches(icon: IconResource, q: String): Boolean =
        CustomIconHSI.formatTitle(icon.entryName).toString().lowercase().contains(q)
}
