/*
 * Checks that the byte, int and char buffers grow past their initial arrays and keep those arrays'
 * contents in front of the added values.
 */
package app.launcher

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrowableBufferTest {

    @Test
    fun buffersGrowPastTheirCapacityAndKeepTheirStartingContent() {
        // Starting from an empty array, 25 writes force growth, and size reports every byte
        // written.
        val bytes = ByteGrowableBuffer(ByteArray(0))
        repeat(25) { bytes.write(it.toByte()) }
        assertEquals(25, bytes.size())
        assertArrayEquals(ByteArray(25) { it.toByte() }, bytes.toArray())
        // The given array counts as content; adds go after it.
        val ints = IntArrayBuilder(intArrayOf(7, 8))
        repeat(30) { ints.add(it) }
        // The two starting ints come first, followed by the thirty added values 0 to 29.
        assertArrayEquals(intArrayOf(7, 8) + IntArray(30) { it }, ints.toArray())
        val chars = CharArrayBuilder(charArrayOf('>'))
        "a longer text than ten chars".forEach(chars::append)
        assertEquals(">a longer text than ten chars", String(chars.toArray()))
    }
}
