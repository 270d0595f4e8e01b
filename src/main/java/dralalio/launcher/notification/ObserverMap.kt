package dralalio.launcher.notification

import dralalio.launcher.util.PackageUserKey

/**
 * Chip selectors of notification entries, keyed by package.
 *
 * @property owner Listener handed to every chip selector created by this map.
 */
internal class ObserverMap(private val owner: ChipSelector.SelectionListener)
    : HashMap<PackageUserKey, ChipSelector>() {

    /**
     * Number of total chips
     */
    private var count = 0

    /**
     * Removes a chip from this map
     *
     * @param package_ Key of the package
     * @param chip Entry to remove
     */
    private fun removeEntry(
        package_: PackageUserKey,
        chip: NotificationEntry
    ) {
        // An entry whose package has no selector is ignored and leaves the count unchanged.
        val selector = get(package_) ?: return

        // Remove from selector
        if (!selector.removeChip(chip)) return

        // Remove empty selector
        if (selector.notifications().isEmpty()) {
            // A selector is dropped once its last chip is gone, so every selector kept here holds
            // at least one chip.
            remove(package_)
        }

        // Update counter
        count--
    }

    /**
     * Adds a chip to this map
     *
     * @param package_ Key of the package
     * @param chip Entry to add
     */
    private fun addEntry(
        package_: PackageUserKey,
        chip: NotificationEntry
    ) {
        val entry = get(package_)

        // The count only grows when the selector accepts the chip, so a duplicate add leaves it
        // unchanged.
        if (entry != null) { // Add chip to selector
            if (entry.addChip(chip)) {
                count++
            }
        } else { // Insert new selector
            // A new selector starts with this chip, which is why the count rises without an
            // addChip call.
            put(package_, ChipSelector(chip, package_, owner))
            count++
        }
    }

    fun containsSelector(chipSelector: ChipSelector): Boolean {
        return super.containsValue(chipSelector)
    }

    fun getOrDefaultSelector(package_: PackageUserKey, defaultValue: ChipSelector): ChipSelector = super.getOrDefault(package_, defaultValue)

    fun hasKey(package_: PackageUserKey): Boolean = super.containsKey(package_)

    fun getCount(): Int = count

    fun getSelector(package_: PackageUserKey): ChipSelector? = super.get(package_)

    fun removeSelectorIfMatch(package_: PackageUserKey, chipSelector: ChipSelector): Boolean = super.remove(package_, chipSelector)

    /**
     * Clears chip selector and chip data from this map
     */
    override fun clear() {
        // Each selector is cleared before the map empties, because the count and the map are reset
        // together afterwards.
        val pkgIt = keys.iterator()

        // Clear all chip selectors
        while (pkgIt.hasNext()) get(pkgIt.next())?.clear()

        // Reset counter
        count = 0
        super.clear()
    }

    /**
     * Registers chip to this map.
     */
    fun register(chip: NotificationEntry) = addEntry(chip.getHelper(), chip)

    /**
     * Removing a selector this way leaves the chip count unchanged.
     */
    fun removeSelector(package_: PackageUserKey): ChipSelector? = super.remove(package_)

    /**
     * Unregisters chip from this map.
     */
    fun unregister(chip: NotificationEntry) = removeEntry(chip.getHelper(), chip)
}
