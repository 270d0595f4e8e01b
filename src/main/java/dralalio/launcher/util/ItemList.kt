package dralalio.launcher.util

import app.launcher.ItemInfo

/** A list of items in display order, as a screen section submits it. */
class ItemList<T>(initialCapacity: Int = 10) : ArrayList<T>(initialCapacity) {
    /** An item and the position it takes in the order. */
    class ItemOrder(val info: ItemInfo, val position: Int)
}
