/*
 * Holds nothing: iteration yields no elements and every lookup returns this same object.
 */
package app.launcher

import java.util.Collections

private object EmptyIterable : ItemAccessor, ItemIterable {
    override fun iterator(): Iterator<Any?> {
        return Collections.emptyIterator()
    }

    /**
     * No index is checked, so none fails.
     */
    override fun getChild(n: Int): EmptyIterable {
        return EmptyIterable
    }

    override fun getItem(n: Int): EmptyIterable {
        return EmptyIterable
    }
}
