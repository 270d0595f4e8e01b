package app.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionsUtilKtTest {

    @Test
    fun lookupCollectionsAreSetsOnlyWhereManyLookupsPayOff() {
        val set = setOf(1, 2, 3)
        // A set already answers lookups quickly and is returned unchanged.
        assertSame(set, set.toLookupCollection(listOf(1, 2)))
        val big = arrayListOf(1, 2, 3)
        // Three elements and two lookups: copied into a HashSet.
        assertTrue(big.toLookupCollection(listOf(1, 2)) is HashSet)
        // One lookup only, or a short list: kept as is.
        assertSame(big, big.toLookupCollection(listOf(1)))
        val small = arrayListOf(1, 2)
        // Two elements stay a list even for three lookups.
        assertSame(small, small.toLookupCollection(listOf(1, 2, 3)))
        // A plain iterable is copied into a set with the same elements.
        assertEquals(setOf(4, 5), sequenceOf(4, 5, 4).asIterable().toLookupCollection(listOf(1, 2)))
        assertEquals(3, big.sizeOrDefault(9))
        // A plain iterable has no known size, so the default comes back.
        assertEquals(9, sequenceOf(1).asIterable().sizeOrDefault(9))
        // Reverse natural order sorts descending, and reversing it again is ascending.
        @Suppress("UNCHECKED_CAST")
        val order = ReverseNaturalOrder as Comparator<Int>
        assertEquals(listOf(3, 2, 1), listOf(2, 3, 1).sortedWith(order))
        assertEquals(listOf(1, 2, 3), listOf(2, 3, 1).sortedWith(order.reversed()))
    }
}
