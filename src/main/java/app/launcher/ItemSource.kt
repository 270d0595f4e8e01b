package app.launcher

import android.graphics.Point

/**
 * What the item details panel (DetailAdapter) was opened for: the long-pressed item, the screen it
 * was pressed on, and the press position on screen.
 */
class ItemSource(
    val itemInfo: Any,
    val key: ItemKey,
    val point: Point,
)
