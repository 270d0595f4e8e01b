package app.launcher

import java.util.Comparator

internal object ReverseNaturalOrder : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        // Arguments are swapped to reverse the natural order.
        return b.compareTo(a)
    }
    /**
     * Reversing this comparator yields natural order rather than wrapping it again.
     */
    override fun reversed(): Comparator<Comparable<Any?>> = naturalOrder()
}
