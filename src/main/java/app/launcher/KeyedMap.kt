package app.launcher

/**
 * A map that also offers lookup, which returns a V for a key rather than get's nullable result.
 */
internal interface KeyedMap<K, out V> : Map<K, V> {
    fun lookup(key: K): V
}
