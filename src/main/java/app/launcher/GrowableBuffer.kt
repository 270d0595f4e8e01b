package app.launcher

/**
 * Base of the primitive-array builders: holds size() elements in a backing array that grows on
 * demand; toArray copies out exactly the elements held.
 */
abstract class GrowableBuffer<A> {
    abstract fun size(): Int

    /** Makes room for at least [minSize] elements, by default for one more than is held. */
    abstract fun ensureCapacity(minSize: Int = size() + 1)

    /**
     * The result is exactly size() long, so spare capacity is never included.
     */
    abstract fun toArray(): A
}
