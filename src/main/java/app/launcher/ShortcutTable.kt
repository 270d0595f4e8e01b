package app.launcher

interface ShortcutTable {
    fun getAll(): List<ShortcutEntity>

    fun insertAll(list: List<ShortcutEntity>)

    fun findIds(key: Int): List<Int>

    fun getSlotLabels(): List<SlotLabel>

    fun deleteIds(ids: IntArray)

    fun insert(shortcutEntity: ShortcutEntity)

    fun update(shortcutEntity: ShortcutEntity)

    fun findByTime(time: Long): List<ShortcutEntity>

    fun setLabel(slot: Int, label: String)

    fun remove(shortcutEntity: ShortcutEntity)

    fun getId(name: String, time: Long): IntArray

    fun loadAll(): List<ShortcutEntity>

    /**
     * Every placement must be a type 2 entry. The first other type throws, and swaps already made
     * stay done.
     */
    fun migrate(shortcuts: List<ShortcutInfo.ShortcutPlacement>) {
        shortcuts.forEach { shortcut ->
            val itemInfoId = shortcut.entry.itemInfoId
            check(itemInfoId.type == 2)
            // Moves the entry's slot to the placement's start position.
            swapOrder(itemInfoId.slot, shortcut.start)
        }
    }

    fun getTags(): List<Tag>

    fun countByTag(name: String, time: Long): Int?

    fun findId(id: Int): ShortcutEntity?

    fun deleteAll()

    fun findIdByTime(time: Long): Int?

    fun findAllByName(name: String, tag: String, time: Long): List<ShortcutEntity>

    fun findAllByTag(name: String, tag: String, time: Long): List<ShortcutEntity>

    fun findOne(name: String, tag: String, time: Long): ShortcutEntity?

    fun findIdFor(name: String, tag: String, time: Long): Int?

    fun delete(slot: Int)

    fun findTags(name: String, time: Long): List<Tag>

    fun swapOrder(slot: Int, position: Int)

    fun deleteIdList(ids: List<Int>)

    /**
     * One slot id with its label, as returned by getSlotLabels.
     */
    class SlotLabel(val slotId: Int, val label: String)
}
