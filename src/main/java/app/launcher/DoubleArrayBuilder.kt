/*
 * Starts with room for at least ten values and doubles the array whenever an append finds it full.
 */
package app.launcher

/**
 * Collects doubles for [DoubleArraySerializer]; the given array counts as already filled.
 */
class DoubleArrayBuilder(private var buffer: DoubleArray) : GrowableBuffer<DoubleArray>() {
    private var size = buffer.size

    init {
        ensureCapacity(10)
    }

    fun append(value: Double) {
        ensureCapacity()
        buffer[size++] = value
    }

    override fun size(): Int = size

    override fun ensureCapacity(minSize: Int) {
        // An empty start array grows to 10, and a full array of 10 grows to 20.
        if (buffer.size < minSize) buffer = buffer.copyOf(Math.max(minSize, buffer.size * 2))
    }

    override fun toArray(): DoubleArray = buffer.copyOf(size)
}
