package app.launcher

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ItemViewHolderFactory.ItemViewHolder

/**
 * What a list adapter does for the holders it creates: wires their clicks, finds their item and
 * hears when a holder is swiped, detached or released.
 */
interface ItemLifecycleCallbacks {
    fun bindClickListener(holder: ItemViewHolder, view: View)

    fun bindLongClickListener(holder: ItemViewHolder, view: View): Unit

    /**
     * Null when the holder has no current item.
     */
    fun getItemAt(holder: RecyclerView.ViewHolder): AbstractLauncherItem?

    /** A holder was swiped away in the given ItemTouchHelper direction. */
    fun onViewAttachedToWindow(holder: ItemViewHolder, position: Int)

    fun onHolderDetached(holder: RecyclerView.ViewHolder)

    /**
     * The adapters here call this when a holder is recycled, and they stop its icon load.
     */
    fun onHolderReleased(holder: ItemViewHolder)
}
