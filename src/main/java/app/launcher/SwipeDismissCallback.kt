package app.launcher

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.notification.NotificationChipItem

/**
 * Lets the rows of a dialog's list be swiped away sideways: notification rows that can be
 * cleared may be swiped, other rows stay. The swiped row's item handles the dismissal.
 */
class SwipeDismissCallback(
    dragDirs: Int,
    swipeDirs: Int,
    private val adapter: ItemViewHolderFactory
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val item = adapter.getItemAt(viewHolder)
        return if (item is NotificationChipItem && item.chip.isClearable) {
            // Clearable notification rows swipe both ways, whatever swipeDirs was given.
            ItemTouchHelper.START or ItemTouchHelper.END
        } else {
            // Every other row keeps the swipeDirs passed to the constructor.
            super.getSwipeDirs(recyclerView, viewHolder)
        }
    }

    /**
     * Rows never move, whatever dragDirs allows.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        // Skips a row that left the adapter during the swipe.
        if (position == RecyclerView.NO_POSITION) return
        adapter.getItemAt(viewHolder)?.onScrolled(position, direction)
    }
}
