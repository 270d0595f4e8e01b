/*
 * Implementers choose which rows a drag may pick up, which moves succeed, and react to picking.
 */
package app.launcher

import app.launcher.ItemViewHolderFactory.ItemViewHolder

/**
 * Drag-to-reorder rules of a list adapter.
 */
interface ItemReorderCallbacks {
    fun onSelectedChanged(holder: ItemViewHolder, state: Boolean)

    fun canSwap(from: Int, to: Int): Boolean

    fun isSelectable(item: AbstractLauncherItem): Boolean
}
