package app.launcher

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import common.ItemStateManager

/**
 * The adapter side of a plain list of rows (a dialog's list) whose rows are only clicked: they are
 * not launcher items, take no long press and are never dragged.
 */
interface ItemClickHandler : ItemStateManager {
    /**
     * The only click binding. The adapter's bindClickListener routes here.
     */
    fun setClickListener(holder: ItemViewHolderFactory.ItemViewHolder, view: View)

    override fun bindClickListener(holder: ItemViewHolderFactory.ItemViewHolder, view: View) = setClickListener(holder, view)

    override fun bindLongClickListener(holder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        // Turning long clicks off means no long press ever reaches a row.
        view.isLongClickable = false
    }

    /**
     * No row maps to a launcher item, so the item-based callbacks find nothing.
     */
    override fun getItemAt(holder: RecyclerView.ViewHolder): AbstractLauncherItem? = null

    override fun onViewAttachedToWindow(holder: ItemViewHolderFactory.ItemViewHolder, position: Int) = Unit

    override fun onHolderDetached(holder: RecyclerView.ViewHolder) = Unit

    /** A released row stops loading its icon. */
    override fun onHolderReleased(holder: ItemViewHolderFactory.ItemViewHolder) {
        (holder as? BaseItemView)?.launchJob(null)
    }

    override fun onSelectedChanged(holder: ItemViewHolderFactory.ItemViewHolder, state: Boolean) = Unit

    /**
     * Drags never start here, because no swap is allowed and no item is selectable.
     */
    override fun canSwap(from: Int, to: Int): Boolean = false

    override fun isSelectable(item: AbstractLauncherItem): Boolean = false
}
