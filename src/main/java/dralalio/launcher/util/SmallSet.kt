package dralalio.launcher.util

/**
 * A set for a handful of values, kept in insertion order in a list.
 */
class SmallSet<T> : Iterable<T> {
    /**
     * Linear lookups stay cheap for the few values this holds.
     */
    private val values = ArrayList<T>(4)

    /** False when the value was already in the set. */
    fun add(value: T): Boolean {
        if (values.contains(value)) return false
        return values.add(value)
    }

    fun size(): Int = values.size

    fun clear() = values.clear()

    override fun iterator(): Iterator<T> = values.iterator()
}
