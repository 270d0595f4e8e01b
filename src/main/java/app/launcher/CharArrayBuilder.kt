/*
 * Collects chars into an array that grows to at least double its size when short, and toArray
 * returns a copy trimmed to the filled length. The chars of the starting buffer count as already
 * appended, because size starts at its length.
 */
package app.launcher

internal class CharArrayBuilder(
    private var buffer: CharArray
) : GrowableBuffer<CharArray>() {
    private var size = buffer.size
    init {
        // An empty starting buffer grows to 10 slots here, with size still 0.
        ensureCapacity(10)
    }
    fun append(c: Char) {
        ensureCapacity()
        val index = size()
        size = index + 1
        buffer[index] = c
    }
    override fun toArray(): CharArray {
        return buffer.copyOf(size())
    }

    override fun size(): Int {
        return size
    }

    override fun ensureCapacity(minSize: Int) {
        if(buffer.size < minSize) {
            buffer = buffer.copyOf(
                Math.max(minSize,buffer.size * 2)
            )
        }
    }
}
