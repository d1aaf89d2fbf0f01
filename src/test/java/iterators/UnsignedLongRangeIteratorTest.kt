/*
 * Drains an unsigned long range iterator into a list to check its order in both directions, and
 * checks that an exhausted or empty range throws NoSuchElementException.
 */
package iterators

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class UnsignedLongRangeIteratorTest {
    private fun UnsignedLongRangeIterator.drain(): List<Long> {
        val values = mutableListOf<Long>()
        while (hasNext()) values.add(nextLong())
        assertThrows(NoSuchElementException::class.java) { nextLong() }
        return values
    }

    @Test
    fun walksUnsignedRangesUpAndDownAcrossTheSignedBoundary() {
        val below = 0x7FFFFFFFFFFFFFFEL
        val above = 0x7FFFFFFFFFFFFFFFL + 2 // 0x8000000000000001 as unsigned
        // below + 2 wraps to Long.MIN_VALUE, which is unsigned 0x8000000000000000. Read as signed,
        // above is negative and smaller than below, though it is the larger unsigned value.
        val up = listOf(below, below + 1, below + 2, above)
        assertEquals(up, UnsignedLongRangeIterator(below, above, 1).drain())
        assertEquals(up.reversed(), UnsignedLongRangeIterator(above, below, -1).drain())
    }

    @Test
    fun anEmptyRangeHasNoNext() {
        val empty = UnsignedLongRangeIterator(5, 2, 1)
        assertFalse(empty.hasNext())
        assertThrows(NoSuchElementException::class.java) { empty.nextLong() }
    }
}
