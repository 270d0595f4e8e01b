package dralalio.launcher.util

/**
 * Example: a search result of -3 gives insertion index 2.
 */
object ListUtil {
    /** The insertion point that a failed Collections.binarySearch encodes as -(point) - 1. */
    fun insertionIndex(searchResult: Int): Int = -(searchResult + 1)
}

/** A new list: the element, then this list's elements. */
fun <T> List<T>.prepend(element: T): List<T> = listOf(element) + this
