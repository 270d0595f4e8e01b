package app.launcher

import dralalio.launcher.scrollbar.ItemCategory

/**
 * A list entry that stands for one ItemInfo (an app, a shortcut, a widget).
 */
interface ItemHolder {
    /** The scrollbar section the entry is listed under. */
    val scrollbar: ItemCategory

    /**
     * Lets list code reach the underlying ItemInfo without knowing the entry's type.
     */
    fun getItem(): ItemInfo
}
