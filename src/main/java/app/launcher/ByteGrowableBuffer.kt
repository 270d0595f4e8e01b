/*
 * Collects bytes in an array that starts full with the given contents and is reallocated larger
 * when needed; toArray returns a copy cut to the bytes written.
 */
package app.launcher

import java.util.Arrays

class ByteGrowableBuffer(private var buffer: ByteArray) : GrowableBuffer<ByteArray?>() {
    private var size: Int

    init {
        size = buffer.size
        ensureCapacity(10)
    }

    fun write(b: Byte) {
        ensureCapacity()
        val i = size()
        size = i + 1
        buffer[i] = b
    }

    override fun toArray(): ByteArray {
        return Arrays.copyOf(buffer, size())
    }

    override fun size(): Int {
        return size
    }

    public override fun ensureCapacity(i: Int) {
        if (buffer.size < i) {
            // The new length is the larger of the request and double the old length, so a 4-byte
            // array asked for 10 grows to 10, not 8.
            buffer = Arrays.copyOf(buffer, Math.max(i, buffer.size * 2))
        }
    }

}
