/*
 * Shows a picking list whose rows are grouped as the current selection, up to eight suggestions,
 * and every candidate, and keeps the user's picks in selectedItems. The selection starts as a copy
 * of the given items; setSelected and drag reordering change it on the main thread.
 * updateHSIListAndScrollbarAsync builds the rows from a snapshot of the selection on the IO
 * dispatcher and applies them afterwards. Subclasses supply updateItems, which gets the selection
 * on the first sort and on each resume, and may override isSelectable, createFooter and
 * selectionOnly.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.Scrollbar
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.scrollbar.SectionType
import dralalio.launcher.util.KeyEncoder
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SelectItemInfoScreen(launcher: LauncherCore, key: ItemKey, items: List<ItemInfo>, reorderable: Boolean) : BaseSection(launcher, key, arrayOf(4, 9)) {
    private val allItems: List<ItemInfo>
    private val reorderable: Boolean
    val selectedItems: MutableList<ItemInfo>
    private val doneIcon: Icon2
    private val selectedHeader: ScrollbarItem
    private val suggestionsHeader: ScrollbarItem

    init {
        allItems = items
        this.reorderable = reorderable
        // A separate copy, so picks and drags never change allItems, which keeps the opening items
        // for the suggestion subtraction.
        selectedItems = ArrayList(allItems)
        doneIcon = Icon2(launcher.context, R.drawable.ic_done_white_24dp)
        selectedHeader = ScrollbarItem(
            resources.getDrawable(R.drawable.ic_done_white_24dp),
            launcher.context.getString(R.string.section_current_selection),
            SectionType.SELECTED
        )
        suggestionsHeader = ScrollbarItem(
            resources.getDrawable(R.drawable.ic_outline_light_bulb_24dp),
            launcher.context.getString(R.string.add_favorites_suggestions_title),
            SectionType.SUGGESTIONS
        )
    }

    open val selectionOnly = false
    /** The favorites layout the screen was opened with; null unless a subclass loads it. */
    open val favoritesState: FavoritesState? = null
    /**
     * Stays 0 until the first rebuild finishes, then holds the number of candidates from the
     * latest rebuild.
     */
    var candidateCount = 0
        private set
    override fun getSelectionSummary(): CharSequence? {
        val size = selectedItems.size
        return appComponent.context.resources.getQuantityString(R.plurals.select_apps, size, size)
    }

    override fun onItemMoved(from: Int, to: Int): Boolean {
        if (!reorderable) {
            return false
        }
        // Only app rows can be dragged; a drag onto or from padding, a header or a footer returns
        // false and moves nothing.
        val fromItem = adapterItems[from] as? AbstractAppItem ?: return false
        val toItem = adapterItems[to] as? AbstractAppItem ?: return false
        val fromIndex = selectedItems.indexOf(fromItem.getItem())
        val toIndex = selectedItems.indexOf(toItem.getItem())
        // Both items must be selected, since indexOf gives -1 otherwise. Swapping the adapter rows
        // and the selected positions together keeps the list order and the saved order in step:
        // dropping row 3 onto row 4, holding selected items 0 and 1, swaps those two.
        if (selectedItems.contains(fromItem.getItem()) && selectedItems.contains(toItem.getItem())) {
            Collections.swap(adapterItems, from, to)
            Collections.swap(selectedItems, fromIndex, toIndex)
            adapter.notifyItemMoved(from, to)
            return true
        }
        return false
    }

    fun setSelected(item: ItemInfo, selected: Boolean) {
        if (selected) {
            // Adding an item already selected changes nothing and sends no notification.
            if (!selectedItems.contains(item)) {
                selectedItems.add(item)
                notifySelectionChanged()
            }
        } else {
            // Removing an item that isn't selected returns false from remove, so nothing is
            // notified.
            if (selectedItems.remove(item)) {
                notifySelectionChanged()
            }
        }
    }

    private var initialSorted = false
    /**
     * The first call hands the current selection to the subclass and returns false; later calls
     * defer to the base class.
     */
    override fun consumeInitialSort(): Boolean {
        if (!initialSorted) {
            initialSorted = true
            updateItems(selectedItems)
            return false
        }
        return super.consumeInitialSort()
    }

    abstract fun updateItems(items: List<ItemInfo>)
    public override fun onResume() {
        super.onResume()
        updateItems(selectedItems)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // The selection as it is now: taps and drags change selectedItems on the main thread.
        val selected = ArrayList(selectedItems)
        // Everything in this block reads only the snapshot, never the live selection.
        val update = withContext(Dispatchers.IO) {
            val candidates = if (selectionOnly) {
                appComponent.feed.itemsOf(FeedHost.IMPORTED)
            } else {
                appComponent.shortcutManager.allItems.filter { isSelectable(it) }
            }
            // Takes the top eight candidates in comparator order, then drops the items the screen
            // opened with and anything picked since; subtract keeps the remaining order.
            val suggested = candidates.sortAndLimit().subtract(allItems)
                .filter { isSelectable(it) && !selected.contains(it) }
            val scrollbar = Scrollbar(
                appComponent, candidates.size + suggested.size + 2
            )
            // Row order is padding, the optional footer, selected rows, suggested rows, then every
            // candidate, so one item can appear in two groups.
            scrollbar.add(PaddingItem(appComponent, appComponent.layoutCalculator.favoritesTopPadding))
            createFooter()?.let { scrollbar.add(it) }
            selected.forEach { item ->
                scrollbar.add(
                    SelectItemEntry(
                        appComponent, this@SelectItemInfoScreen, item, true, KeyEncoder.encodeCounterFlag(item), selectedHeader, reorderable
                    )
                )
            }
            suggested.forEach { item ->
                scrollbar.add(
                    SelectItemEntry(
                        appComponent, this@SelectItemInfoScreen, item, false, KeyEncoder.encodeCounterFlag(item), suggestionsHeader, false
                    )
                )
            }
            candidates.forEach { item ->
                scrollbar.add(
                    SelectItemEntry(appComponent, this@SelectItemInfoScreen, item, selected.contains(item))
                )
            }
            // The candidate count is returned beside the scrollbar and stored as candidateCount
            // once the IO work is done.
            scrollbar to candidates.size
        }
        // Runs after withContext returns, back in the caller's context, so the rows, sections and
        // count change together.
        setChildren(update.first.items)
        setListeners(update.first.sections)
        candidateCount = update.second
    }

    open fun isSelectable(item: ItemInfo): Boolean {
        return true
    }

    private object SelectedItemComparator : Comparator<ItemInfo> {
        override fun compare(lhs: ItemInfo,
                             rhs: ItemInfo): Int {
            // Higher position sorts first, then higher page index, then sortName ascending, then
            // higher record id: positions 5 and 2 give 2 − 5 = −3, placing the position-5 item
            // first.
            val posDiff = rhs.getPosition() - lhs.getPosition()
            if (posDiff != 0) {
                return posDiff
            }
            val pageDiff = rhs.getPageIndex() - lhs.getPageIndex()
            if (pageDiff != 0) {
                return pageDiff
            }
            val nameDiff = lhs.sortName.compareTo(rhs.sortName)
            return if (nameDiff != 0) {
                nameDiff
            } else rhs.record.id - lhs.record.id
        }
    }

    open fun createFooter(): AbstractLauncherItem? {
        return null
    }

    protected open fun List<ItemInfo>.sortAndLimit(): List<ItemInfo> {
        val sortedList = ArrayList<ItemInfo>(this)
        sortedList.sortWith(SelectedItemComparator)
        // subList returns a view of the sorted copy, so the caller's list is untouched.
        if (sortedList.size > MAX_ITEM_SUGGESTIONS) {
            return sortedList.subList(0, MAX_ITEM_SUGGESTIONS)
        }
        return sortedList
    }

    override fun getHeaderItem(): Icon2 {
        return doneIcon
    }

    companion object {
        private const val MAX_ITEM_SUGGESTIONS = 8
    }
}
