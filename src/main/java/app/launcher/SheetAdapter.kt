/*
 * Backs a RecyclerView with a SortedList that keeps items ordered by their compareTo. The
 * SortedCallback turns each insert, remove, move and change in that list into the matching adapter
 * notification, so callers only edit items. Each item's viewType doubles as the layout resource
 * inflated for it, and subclasses supply only the view holder.
 */
package app.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

abstract class SheetAdapter<I : SheetAdapter.Item<I>, VH : SheetAdapter.ViewHolder<I>>(itemClass: Class<I>, list: List<I> = listOf()) : RecyclerView.Adapter<VH>() {
    val items = SortedItemList(itemClass, SortedCallback())

    init {
        // Skipped for an empty list; otherwise the initial items are inserted in sorted order in
        // one batch.
        if (list.isNotEmpty()) {
            items.addAll(list)
        }
    }

    final override fun onBindViewHolder(viewHolder: VH, i: Int) {
        viewHolder.bind(items[i])
    }

    final override fun getItemCount(): Int {
        return items.size()
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layoutInflater = LayoutInflater.from(parent.context)
        // viewType must be a layout resource id because it is inflated directly; attachToRoot
        // false leaves attaching the view to RecyclerView.
        val createView = layoutInflater.inflate(viewType, parent, false)
        return createViewHolder(createView, viewType)
    }

    protected abstract fun createViewHolder(view: View, viewType: Int): VH

    abstract class ViewHolder<Item>(val view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: Item)
    }

    interface Item<Item> : Comparable<Item> {
        val viewType: Int
        fun isSameItem(other: Item): Boolean
        fun areContentsTheSame(other: Item): Boolean
    }

    class SortedItemList<T>(itemClass: Class<T>, callback: SortedList.Callback<T>) : SortedList<T>(itemClass, callback), Iterable<T> {
        override fun iterator(): Iterator<T> {
            return SortedItemIterator(this)
        }
    }

    /**
     * Reads by index with no modification checks, so adding or removing items mid-loop shifts what
     * later calls return.
     */
    private class SortedItemIterator<T>(private val list: SortedItemList<T>) : Iterator<T> {
        private var index = 0

        override fun hasNext(): Boolean {
            return index < list.size()
        }

        override fun next(): T {
            return list[index++]
        }
    }

    inner class SortedCallback : SortedList.Callback<I>() {
        override fun compare(item1: I, item2: I): Int {
            return item1.compareTo(item2)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        override fun areContentsTheSame(oldItem: I, newItem: I): Boolean {
            return oldItem.areContentsTheSame(newItem)
        }

        /**
         * SortedList uses this on add to find an existing entry to replace, then uses
         * areContentsTheSame to decide whether onChanged fires.
         */
        override fun areItemsTheSame(item1: I, item2: I): Boolean {
            return item1.isSameItem(item2)
        }

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

    }

    final override fun getItemViewType(i: Int): Int {
        return items[i].viewType
    }

    @Suppress("UNCHECKED_CAST")
    final inline fun <T : I> setClickHandler(holder: RecyclerView.ViewHolder, view: View, crossinline action: (View, T) -> Unit) {
        view.setOnClickListener {
            // Read at click time rather than bind time, so the item stays correct after moves;
            // NO_POSITION means the holder was removed or is waiting for layout.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                // Callers must attach this only where the item's runtime type is T, since the cast
                // is unchecked.
                action(it, items[position] as T)
            }
        }
    }
}
