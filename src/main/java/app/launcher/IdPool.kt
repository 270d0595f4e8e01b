package app.launcher

import dralalio.launcher.core.SaveSystemComponent

/**
 * Hands out ids for new App rows, counting up from the highest stored one. The table is read at
 * the first draw, so draw off the main thread, and draw all of one batch's ids from one pool.
 */
class IdPool(private val component: SaveSystemComponent) {
    /**
     * Minus one means the table has not been read yet.
     */
    private var next = -1

    fun nextId(): Int {
        // With an empty table maxId gives null and ids start at 1. Later ids follow from memory,
        // not from the table.
        if (next < 0) next = (component.dataBase.appDao.maxId() ?: 0) + 1
        return next++
    }
}
