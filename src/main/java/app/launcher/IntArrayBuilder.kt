/*
 * Appends ints after the initial array's contents, grows the backing array when needed, and
 * returns a trimmed copy.
 */
package app.launcher

class IntArrayBuilder(private var data: IntArray) : GrowableBuffer<IntArray>() {

    var size = data.size

    init {
        ensureCapacity(10)
    }

    fun add(i: Int) {
        ensureCapacity()
        data[size++] = i
    }

    override fun size(): Int = size

    override fun toArray(): IntArray {
        return data.copyOf(size)
    }

    override fun ensureCapacity(size: Int) {
        if (data.size < size) {
            // Doubles unless more is needed: 4 slots and a request for 10 gives 10.
            data = data.copyOf(Math.max(size, data.size * 2))
        }
    }
}
