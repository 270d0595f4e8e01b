/*
 * Keeps the ordered list of notification entries posted under one package-and-user key and decides
 * which single entry, if any, is shown as the selected chip. addChip and removeChip edit the list
 * and then call refreshSelection. refreshSelection runs pickBest, which skips repeated group
 * members and weak group summaries and ranks the rest with isBetter. Only an entry with a big
 * layout can become selected. The listener gets the same key when the selection changes, when
 * clear empties a list that had a selection, and on every notifyChanged call.
 */
package dralalio.launcher.notification

import dralalio.launcher.util.PackageUserKey

class ChipSelector(
    entry: NotificationEntry,
    private val packageUserKey: PackageUserKey,
    private val listener: SelectionListener
) {

    interface SelectionListener {
        fun onSelectionChanged(key: PackageUserKey)
    }

    /**
     * Kept in the order given by isMoreRecentThan: addChip places each new entry before the first
     * held entry it is more recent than.
     */
    private val chips = ArrayList<NotificationEntry>(8)

    var selected: NotificationEntry? = null
        private set

    init {
        addChip(entry)
    }

    private fun sameChip(entry: NotificationEntry?, other: NotificationEntry?): Boolean {
        if (entry === other) return true
        if (entry != null && other != null) {
            return entry.isSamePostAs(other)
        }
        return false
    }

    /**
     * A live entry beats a dismissed one, then a group summary beats a non-summary, then
     * isHigherPriorityThan decides; for example, a dismissed summary loses to any live entry.
     */
    private fun isBetter(entry: NotificationEntry, other: NotificationEntry): Boolean {
        if (entry.isDismissed() != other.isDismissed()) {
            return other.isDismissed()
        }
        if (entry.isGroupSummary != other.isGroupSummary) {
            return entry.isGroupSummary
        }
        return entry.isHigherPriorityThan(other)
    }

    private fun pickBest(list: List<NotificationEntry>): NotificationEntry? {
        if (list.size < 2) {
            return if (list.isEmpty()) null else list[0]
        }
        var lastGroup: String? = null
        var best: NotificationEntry? = null
        for (index in list.indices) {
            val entry = list[index]
            val group = entry.groupKey
            // Only the first counted entry of a run of consecutive same-group entries is
            // considered; an entry with no group resets lastGroup to null, so ungrouped entries
            // are all compared.
            if (lastGroup != null && lastGroup == group) continue
            // A group summary only counts when at least two entries of its group follow it.
            if (entry.isGroupSummary) {
                var followerCount = 0
                for (peerIndex in index + 1 until list.size) {
                    if (list[peerIndex].groupKey != group) break
                    followerCount++
                }
                if (followerCount < 2) continue
            }
            if (best == null || isBetter(entry, best)) {
                best = entry
            }
            lastGroup = group
        }
        return best
    }

    private fun refreshSelection() {
        val prev = selected
        var next = pickBest(chips)
        if (next == null || !next.isBigLayout()) {
            next = null
        }
        selected = next
        if (!sameChip(next, prev)) {
            listener.onSelectionChanged(packageUserKey)
        }
    }

    fun notifications(): List<NotificationEntry> = chips

    fun notifyChanged() {
        listener.onSelectionChanged(this.packageUserKey)
    }

    fun dismissAll() {
        val selected = selected
        // Does nothing when nothing is selected or the selected entry is already dismissed;
        // otherwise marks every held entry, not just the selected one.
        if (selected == null || selected.isDismissed()) {
            return
        }
        for (notificationRecord in chips) {
            notificationRecord.markDismissed()
        }
    }

    fun clear() {
        if (chips.isEmpty()) {
            return
        }
        chips.clear()
        if (selected != null) {
            listener.onSelectionChanged(packageUserKey)
        }
        selected = null
    }

    fun addChip(entry: NotificationEntry): Boolean {
        if (chips.isEmpty()) {
            chips.add(entry)
            refreshSelection()
            return true
        }
        // An entry with an equal key is removed first, so re-adding replaces it; the result is
        // true only when the key was not already held.
        val removed = chips.remove(entry)
        var insertAt = 0
        while (insertAt < chips.size) {
            if (entry.isMoreRecentThan(chips[insertAt])) break
            insertAt++
        }
        chips.add(insertAt, entry)
        refreshSelection()
        return !removed
    }

    fun removeChip(entry: NotificationEntry): Boolean {
        val removed = chips.remove(entry)
        if (removed) {
            refreshSelection()
        }
        return removed
    }

    companion object
}
