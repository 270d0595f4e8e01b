/*
 * Extends DiffListener with single-item insert and remove callbacks, a removability check, and a
 * bulk list replacement at a position.
 */
package app.launcher

import dralalio.launcher.savesystem.DiffListener

interface IconListListener : DiffListener {
    fun insertItem(position: Int, item: ItemInfo)
    fun removeItem(position: Int, item: ItemInfo)
    fun canRemoveItem(position: Int): Boolean
    fun applyChanges(at: Int, oldList: List<ItemInfo>, newList: List<ItemInfo>)
}
