/*
 * A RecyclerView adapter that shows recent and pinned launcher items, kept in a SortedList whose
 * callback passes each insert, remove, change and move on as an adapter notification. The
 * constructor and setRecentItems both rebuild the whole list, so only those two paths set what is
 * shown. Clicks and long clicks look up the item at the holder's current adapter position and hand
 * the event to that item. Swapping and selection are turned off.
 */
package app.launcher

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import app.launcher.ItemViewHolderFactory.ItemViewHolder
import common.ItemStateManager
import dralalio.launcher.core.LauncherCore

class LauncherItemAdapter(private val launcher: LauncherCore, private var pinnedItems: List<AbstractLauncherItem>) : RecyclerView.Adapter<ItemViewHolder>(), ItemReorderCallbacks, ItemLifecycleCallbacks, ItemStateManager {
	private var recentItems = emptyList<AbstractLauncherItem>()

	/**
	 * The SortedList decides the display order, so the order in which items are added has no
	 * effect on where they are shown.
	 */
	private val differ = SortedList(AbstractLauncherItem::class.java, object : SortedList.Callback<AbstractLauncherItem>() {
		override fun onInserted(position: Int, count: Int) {
			notifyItemRangeInserted(position, count)
		}

		override fun onRemoved(position: Int, count: Int) {
			notifyItemRangeRemoved(position, count)
		}

		override fun onChanged(position: Int, count: Int) {
			notifyItemRangeChanged(position, count)
		}

		override fun onMoved(position: Int, toPosition: Int) {
			notifyItemMoved(position, toPosition)
		}

		override fun areItemsTheSame(item1: AbstractLauncherItem, item2: AbstractLauncherItem) = item1.hasSameItemId(item2)

		override fun areContentsTheSame(item1: AbstractLauncherItem, item2: AbstractLauncherItem) = item1.sameSlotAs(item2)

		// Items are ordered by the ordinal of their items value first, then by size(). For
		// example, ordinals 2 and 2 with sizes 5 and 3 give 2, so the second item comes first.
		// Every item compared must be a DataSource, or require throws IllegalArgumentException.
		override fun compare(item1: AbstractLauncherItem, item2: AbstractLauncherItem): Int {
			require(item1 is DataSource && item2 is DataSource)

			val itemSort = item1.items.ordinal - item2.items.ordinal
			val indexSort = item1.size() - item2.size()

			return if (itemSort == 0) indexSort else itemSort
		}
	})

	init {
		rebuildItems()
	}

	private fun rebuildItems() {
		val combinedSize = recentItems.size + pinnedItems.size
		// If there are no recent or pinned items, a single PlaceholderItem keeps the list from
		// being empty.
		val items = if (combinedSize == 0) {
			listOf(PlaceholderItem(launcher))
		} else {
			val newItems = ArrayList<AbstractLauncherItem>(combinedSize)
			newItems.addAll(recentItems)
			newItems.addAll(pinnedItems)
			newItems
		}

		// replaceAll drops everything not in the new list, including items that addItem added.
		differ.replaceAll(items)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
			ItemViewHolderFactory.create(launcher, this, parent, viewType)

	override fun onViewRecycled(holder: ItemViewHolder): Unit = Unit

	override fun onViewAttachedToWindow(holder: ItemViewHolder, position: Int) {
		val index = holder.adapterPosition
		// A holder that is not bound to a position reports NO_POSITION, and it is skipped here.
		if (index != RecyclerView.NO_POSITION) {
			differ[index]?.onScrolled(index, position)
		}
	}

	override fun onHolderDetached(holder: RecyclerView.ViewHolder): Unit = Unit

	override fun onHolderReleased(holder: ItemViewHolder): Unit = Unit

	fun hasRecentItems() = recentItems.isNotEmpty()

	override fun getItemCount() = differ.size()

	override fun getItemAt(holder: RecyclerView.ViewHolder): AbstractLauncherItem? {
		val index = holder.adapterPosition
		// Checking against the size keeps an out-of-date holder position from reading past the end
		// of the list.
		return if (index == RecyclerView.NO_POSITION || index >= differ.size()) null else differ[index]
	}

	fun setRecentItems(items: List<AbstractLauncherItem>) {
		recentItems = items
		rebuildItems()
	}

	fun onPause() {
	}

	override fun bindLongClickListener(holder: ItemViewHolder, view: View) = view.setOnLongClickListener { v ->
		val index = holder.adapterPosition
		// The long click is consumed only if the holder has a position and the item's handler
		// returns true.
		index != RecyclerView.NO_POSITION && differ[index].handleLongClick(holder, v)
	}

	override fun bindClickListener(holder: ItemViewHolder, view: View) = view.setOnClickListener {
		val item = getItemAt(holder)
		item?.onClicked(holder, it)
	}

	override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = differ[position].updateVisibility(holder)

	/**
	 * The item's index becomes the view type that onCreateViewHolder passes to the factory.
	 */
	override fun getItemViewType(position: Int) = differ[position].index

	/**
	 * The item is inserted at its sorted position, but it is not added to the recent or pinned
	 * lists. The next rebuild removes it.
	 */
	fun addItem(item: AbstractLauncherItem) = differ.addAll(item)

	override fun onSelectedChanged(holder: ItemViewHolder, state: Boolean): Unit = Unit

	override fun canSwap(from: Int, to: Int): Boolean = false

	override fun isSelectable(item: AbstractLauncherItem) = false
}
