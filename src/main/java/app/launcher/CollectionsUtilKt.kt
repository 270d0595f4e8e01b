package app.launcher

/**
 * Returns a collection suited for repeated membership checks against [other]:
 * sets and small lookups keep this collection, other iterables are copied into a hash set.
 */
public fun <T> Iterable<T>.toLookupCollection(other: Iterable<T>): Collection<T> {
    val collection: Collection<T>
    if (this is Set<T>) {
        collection = this
    } else if (this is Collection<T>) {
        // When the other side has fewer than two elements, at most one lookup is made, so copying
        // into a set would not pay off.
        if (other is Collection<T> && other.size < 2) {
            collection = this
        } else {
            collection = if (this.shouldConvertToSet()) this.toHashSet() else this
        }
    } else {
        collection = this.toHashSet()
    }
    return collection
}

private fun <T> Collection<T>.shouldConvertToSet(): Boolean {
    // Only ArrayLists with more than two elements are copied; for example, a three-element list
    // becomes a hash set, while a two-element list is kept as is.
    return size > 2 && this is ArrayList
}

public fun <T> Iterable<T>.sizeOrDefault(default: Int): Int {
    return if (this is Collection<*>) this.size else default
}
