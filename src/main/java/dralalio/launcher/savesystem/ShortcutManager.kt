/*
 * Keeps an in-memory index of launch items, shortcut records and resizer entries built from a
 * DatabaseSnapshot, and serves lookups and removals keyed by an ItemInfoId whose type picks the
 * collection: 0 for the slot array, 1 for the entry list and 2 for the shortcut list. Slots sit in
 * an array indexed by record id, shortcuts in a list kept sorted by id for binary search, and
 * entries in a read-only list that is replaced on removal. allItems merges usable slots and
 * shortcuts into one sorted list and caches it. The write methods leave that cache in place, so
 * callers must call invalidateCache after changes. Diffs received as a DiffListener are passed on
 * to registered listeners.
 */
package dralalio.launcher.savesystem

import android.annotation.SuppressLint
import app.launcher.ItemInfo
import app.launcher.LaunchItem
import app.launcher.ShortcutCreateEvent
import app.launcher.WidgetResizer
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.util.HomeComponent
import dralalio.launcher.util.ListUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError
import java.util.Collections

class ShortcutManager(
    private val context: AppComponent,
    snapshot: DatabaseSnapshot
) : DiffListener {

    private var slots: Array<LaunchItem?>? = null
    private var shortcuts: MutableList<ShortcutCreateEvent>? = null
    private var entries: List<WidgetResizer>? = null
    private var cache: List<ItemInfo>? = null

    private val comparator: Comparator<ItemInfo> = ShortcutIdComparator

    init {
        load(snapshot)
    }

    private object ShortcutIdComparator : Comparator<ItemInfo> {
        /**
         * Subtracting ids gives ascending id order, e.g. ids 3 and 7 give -4, which is the order
         * addShortcut's binary search relies on.
         */
        override fun compare(a: ItemInfo, b: ItemInfo) = a.record.id - b.record.id
    }

    val allItems: List<ItemInfo>
        /**
         * Rebuilds only when invalidateCache has cleared the stored list.
         */
        @Synchronized get() = cache ?: calculateAllShortcuts()

    @Synchronized
    fun getShortcut(itemId: ItemInfoId) = findShortcut(itemId)

    @Synchronized
    fun removeShortcut(itemId: ItemInfoId) = removeRecord(itemId)

    val activeSlots: List<LaunchItem>
        get() = synchronized(this) {
            // Drops empty array holes, unavailable items and the item whose component is the home
            // component.
            slots!!
                .filterNotNull()
                .filter { it.isAvailable && it.componentKey.component != HomeComponent.homeComponent }
        }


    /**
     * Hands out a fresh copy, so callers never hold the internal list.
     */
    val allEntries: List<WidgetResizer> get() = synchronized(this) { ArrayList(entries!!) }

    @Synchronized
    fun resolveShortcuts(list: List<ItemInfoId>): List<ItemInfo> = list.mapNotNull(::findShortcut)

    fun getAllShortcuts(): List<ShortcutCreateEvent> = synchronized(this) { ArrayList(shortcuts!!) }

    fun getAllSlots(): Array<LaunchItem?> = synchronized(this) { slots!!.copyOf() }

    /**
     * Not locked itself, but each branch of findShortcut takes the lock.
     */
    fun lookupShortcut(id: ItemInfoId) = findShortcut(id)

    @Synchronized
    fun removeShortcuts(list: List<ItemInfoId>) {
        list.forEach { id -> removeRecord(id) }
    }

    @Synchronized
    fun putShortcut(record: ItemInfo) {
        // Type 1 entries can't be added here, and the casts assume the type code matches the
        // record's class.
        when (record.getRecordType()) {
            0 -> putSlot(record as LaunchItem)
            2 -> addShortcut(record as ShortcutCreateEvent)
            else -> throw SwitchCaseException(record.getRecordType())
        }
    }


    fun addListener(listener: DiffListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DiffListener) {
        listeners.remove(listener)
    }

    /********* private methods *********/
    private val listeners = mutableListOf<DiffListener>()

    // Kinds: 0 = slot, 1 = entry, 2 = shortcut
    @SuppressLint("SwitchIntDef")
    private fun findShortcut(itemId: ItemInfoId): ItemInfo? = when (itemId.type) {
        0 -> getSlot(itemId.id)
        1 -> findEntryById(itemId.id)
        2 -> findShortcutById(itemId.id)
        else -> throw SwitchCaseException(itemId.type)
    }

    /********* DiffListener *********/

    override fun dispatchDiff(oldList: List<ItemInfo>, newList: List<ItemInfo>, deleted: List<ItemInfo>) {
        // Every listener gets the same three lists unchanged.
        listeners.forEach { it.dispatchDiff(oldList, newList, deleted) }
    }

    private fun calculateAllShortcuts(): List<ItemInfo> {
        // Both accessors lock on this instance again, which is allowed because Kotlin's
        // synchronized is reentrant.
        val slots = activeSlots
        val shortcuts = getAllShortcuts()
        val total = slots.size + shortcuts.size
        val list = ArrayList<ItemInfo>(total).apply {
            addAll(slots)
            addAll(shortcuts)
        }
        // The final order comes from ItemInfo's sort comparator, not from record id.
        Collections.sort(list, ItemInfo.getSortComparator(context))
        cache = list
        return list
    }

    fun putSlot(launchItem: LaunchItem) {
        synchronized(this) {
            val id = launchItem.record.id
            val array = slots!!
            // Grows the array with spare room, e.g. id 12 in a size-10 array gives size 23, so ids
            // up to 22 fit without another copy.
            if (id >= array.size) {
                slots = array.copyOf(id + 1 + SLOT_RESERVE_COUNT)
            }
            slots!![id] = launchItem
        }
    }

    @Synchronized
    fun getSlot(id: Int) = slotAt(id)

    /**
     * Ids past the end give null instead of throwing.
     */
    private fun slotAt(id: Int) = slots!!.let { a -> if (id < a.size) a[id] else null }

    fun clearSlot(id: Int) {
        synchronized(this) {
            slots!!.let { a -> if (id < a.size) a[id] = null }
        }
    }

    fun addShortcut(shortcut: ShortcutCreateEvent) {
        synchronized(this) {
            val list = shortcuts!!
            // A negative result encodes where the shortcut belongs, and ListUtil.insertionIndex
            // turns it into the add position.
            val index = Collections.binarySearch(list, shortcut, comparator)
            if (index >= 0) {
                // A matching id is logged and replaced, so each id appears once.
                logError(RuntimeException("Shortcut inserted, but overwritten. New: $shortcut Old: ${list[index]}"))
                list[index] = shortcut
            } else {
                list.add(ListUtil.insertionIndex(index), shortcut)
            }
        }
    }

    @Synchronized
    fun invalidateCache() {
        cache = null
    }


    fun load(snapshot: DatabaseSnapshot) {
        // For example, version 5 gives six slots, indices 0 to 5, and every section id must fall
        // in that range.
        val slotsSize = snapshot.version + 1
        slots = arrayOfNulls(slotsSize)
        snapshot.sections.forEach { slot -> slots!![slot.id] = LaunchItem(context, slot) }
        // Kept in snapshot order, which addShortcut's binary search assumes is ascending by id.
        shortcuts = snapshot.entries.mapTo(ArrayList<ShortcutCreateEvent>()) {
            ShortcutCreateEvent(context, it)
        }
        entries = snapshot.pages.map {
            WidgetResizer(context, it)
        }
    }

    fun removeShortcutsWithId(id: Int) {
        synchronized(this) {
            // Removes every shortcut with this id in place.
            shortcuts!!.removeAll {
                val a = it.record
                a.id == id
            }
        }
    }

    fun removeEntriesWithId(id: Int) {
        synchronized(this) {
            // Builds a filtered copy instead of changing the existing list.
            entries = entries!!.filter {
                val a = it.record
                a.id != id
            }
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun removeRecord(itemId: ItemInfoId) {
        // Uses the same type codes as findShortcut.
        when (itemId.type) {
            0 -> clearSlot(itemId.id)
            1 -> removeEntriesWithId(itemId.id)
            2 -> removeShortcutsWithId(itemId.id)
            else -> throw SwitchCaseException(itemId.type)
        }
    }

    private fun findEntryById(id: Int) = synchronized(this) {
        entries!!.firstOrNull { val a = it.record; a.id == id }
    }

    fun findShortcutById(id: Int) = synchronized(this) {
        shortcuts!!.firstOrNull { val a = it.record; a.id == id }
    }

    companion object {
        const val SLOT_RESERVE_COUNT = 10
    }
}
