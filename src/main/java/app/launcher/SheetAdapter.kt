package app.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

abstract class SheetAdapter<Item : SheetAdapter.ComparableItem<Item>, ViewHolder : SheetAdapter.ItemViewHolder<Item>>(itemClass: Class<Item>, list: List<Item> = listOf()) : RecyclerView.Adapter<ViewHolder>() {
    val items = SortedItemList(itemClass, SortedCallback())

    init {
        if (list.isNotEmpty()) {
            items.addAll(list)
        }
    }

    final override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        viewHolder.bindItem(items[i])
    }

    final override fun getItemCount(): Int {
        return items.size()
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val createView = layoutInflater.inflate(viewType, parent, false)
        return createViewHolder(createView, viewType)
    }

    protected abstract fun createViewHolder(view: View, viewType: Int): ViewHolder

    abstract class ItemViewHolder<Item>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindItem(item: Item)
    }

    interface ComparableItem<Item> : Comparable<Item> {
        val type: Int
        fun isSameItem(other: Item): Boolean
        fun isContentEqual(other: Item): Boolean
    }

    class SortedItemList<T>(itemClass: Class<T>, callback: SortedList.Callback<T>) : SortedList<T>(itemClass, callback), Iterable<T> {
        override fun iterator(): Iterator<T> {
            return SortedItemIterator(this)
        }
    }

    private class SortedItemIterator<T>(private val list: SortedItemList<T>) : Iterator<T> {
        private var index = 0

        override fun hasNext(): Boolean {
            return index < list.size()
        }

        override fun next(): T {
            return list[index++]
        }
    }

    inner class SortedCallback : SortedList.Callback<Item>() {
        override fun compare(item1: Item, item2: Item): Int {
            return item1.compareTo(item2)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            return oldItem.isContentEqual(newItem)
        }

        override fun areItemsTheSame(item1: Item, item2: Item): Boolean {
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
        return items[i].type
    }

    final inline fun setItemClickListener(holder: ViewHolder, view: View, crossinline action: (View, Item) -> Unit) {
        view.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                action(it, items[position])
            }
        }
    }
}
