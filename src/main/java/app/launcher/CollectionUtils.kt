package app.launcher

/**
 * Example: -3 (missing, insertion point 2) gives 2; a found index 5 stays 5.
 */
object CollectionUtils {
    /**
     * Turns a binary search result into the index to insert at: a found index stays, and a
     * missing item's -(insertion point) - 1 becomes the insertion point.
     */
    fun computeInsertIndex(searchResult: Int): Int = if (searchResult < 0) -searchResult - 1 else searchResult
}
