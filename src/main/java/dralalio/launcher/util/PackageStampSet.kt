package dralalio.launcher.util

/**
 * Package changes in the order they came, each at most once: add gives false for one already in.
 */
class PackageStampSet<T>(initialCapacity: Int = 10) : ArrayList<T>(initialCapacity) {
    /**
     * Each add scans the whole list, so its cost grows with the list's length.
     */
    override fun add(element: T): Boolean = !contains(element) && super.add(element)
}
