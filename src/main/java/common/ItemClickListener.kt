package common

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AbstractLauncherItem
import app.launcher.ItemViewHolderFactory.ItemViewHolder

/**
 * Holder callbacks for a row shown outside any list (a preview): its view takes no clicks, it has
 * no item to find, and it cannot be picked up or moved.
 */
interface ItemClickListener : ItemStateManager {
    /**
     * Passing null drops any listener a reused view still carries.
     */
    override fun bindClickListener(holder: ItemViewHolder, view: View) = view.setOnClickListener(null)

    override fun bindLongClickListener(holder: ItemViewHolder, view: View) = view.setOnLongClickListener(null)

    /**
     * A preview has no item behind it.
     */
    override fun getItemAt(holder: RecyclerView.ViewHolder): AbstractLauncherItem? = null

    override fun onViewAttachedToWindow(holder: ItemViewHolder, position: Int) = Unit

    override fun onHolderDetached(holder: RecyclerView.ViewHolder) = Unit

    override fun onHolderReleased(holder: ItemViewHolder) = Unit

    override fun onSelectedChanged(holder: ItemViewHolder, state: Boolean) = Unit

    /**
     * Never allows a move.
     */
    override fun canSwap(from: Int, to: Int) = false

    /**
     * Never allows picking an item.
     */
    override fun isSelectable(item: AbstractLauncherItem) = false
}
