package dralalio.launcher.util

object ListUtil {
    /** The insertion point that a failed Collections.binarySearch encodes as -(point) - 1. */
    fun insertionIndex(searchResult: Int): Int = -(searchResult + 1)
}
