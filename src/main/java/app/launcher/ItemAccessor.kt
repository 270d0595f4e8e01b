package app.launcher

/**
 * Indexed access to the children and items of a node.
 */
interface ItemAccessor {
    /**
     * Results are untyped, and callers cast them to what they expect.
     */
    fun getChild(n: Int): Any?

    fun getItem(n: Int): Any?
}

/**
 * A node whose items can be iterated.
 */
interface ItemIterable : Iterable<Any?>
