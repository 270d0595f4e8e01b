/*
 * Room data-access interface over the Shortcut table. Room generates the SQL-backed body of every
 * annotated method, while migrate is ordinary code that loops and calls swapOrder. Most queries
 * narrow rows by package_name and user, and some also by class_name, shortcut_id or type.
 */
package app.launcher

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ShortcutTable {
    @Query("SELECT * FROM Shortcut")
    fun getAll(): List<ShortcutEntity>

    @Insert
    fun insertAll(list: List<ShortcutEntity>)

    /**
     * Despite the parameter name, key is compared with the type column.
     */
    @Query("SELECT id FROM Shortcut WHERE type = :key")
    fun findIds(key: Int): List<Int>

    /**
     * The id column is aliased to slotId so each row maps onto the SlotLabel constructor below.
     */
    @Query("SELECT id AS slotId, label FROM Shortcut")
    fun getSlotLabels(): List<SlotLabel>

    @Query("DELETE FROM Shortcut WHERE id IN (:ids)")
    fun deleteIds(ids: IntArray)

    @Insert
    fun insert(shortcutEntity: ShortcutEntity)

    @Update
    fun update(shortcutEntity: ShortcutEntity)

    /**
     * The time argument is matched against the user column.
     */
    @Query("SELECT * FROM Shortcut WHERE user = :time")
    fun findByUser(time: Long): List<ShortcutEntity>

    /**
     * Writes normalized_label, not the label column that getSlotLabels reads.
     */
    @Query("UPDATE Shortcut SET normalized_label = :label WHERE id = :slot")
    fun setLabel(slot: Int, label: String)

    @Delete
    fun remove(shortcutEntity: ShortcutEntity)

    @Query("SELECT id FROM Shortcut WHERE package_name = :name AND user = :time")
    fun getId(name: String, time: Long): IntArray

    @Query("SELECT * FROM Shortcut ORDER BY rank")
    fun loadAll(): List<ShortcutEntity>

    /**
     * Each placement must refer to an item of type 2, and check throws IllegalStateException at
     * the first one that does not. This method opens no transaction of its own, so ranks already
     * written for earlier placements are not undone. For example, for placements with starts 0 and
     * 1, two single-row rank updates run in list order.
     */
    fun migrate(shortcuts: List<ShortcutInfo.ShortcutPlacement>) {
        shortcuts.forEach { shortcut ->
            val itemInfoId = shortcut.entry.record
            check(itemInfoId.type == 2)
            swapOrder(itemInfoId.id, shortcut.start)
        }
    }

    @Query("SELECT id, shortcut_id FROM Shortcut")
    fun getTags(): List<Tag>

    /**
     * COUNT(*) always yields one row, so the result is 0 rather than null when nothing matches.
     */
    @Query("SELECT COUNT(*) FROM Shortcut WHERE package_name = :name AND user = :time")
    fun countByTag(name: String, time: Long): Int?

    @Query("SELECT * FROM Shortcut WHERE id = :id")
    fun findId(id: Int): ShortcutEntity?

    @Query("DELETE FROM Shortcut")
    fun deleteAll()

    /**
     * Of the rows sharing this time_stamp, returns the highest id, or null when there is none.
     */
    @Query("SELECT id FROM Shortcut WHERE time_stamp = :time ORDER BY id DESC LIMIT 1")
    fun findIdByTime(time: Long): Int?

    @Query("SELECT * FROM Shortcut WHERE package_name = :name AND class_name = :tag AND user = :time")
    fun findAllByName(name: String, tag: String, time: Long): List<ShortcutEntity>

    /**
     * Same filter as findAllByName, but it skips type 0 rows, which are the ones getByPackage
     * returns.
     */
    @Query("SELECT * FROM Shortcut WHERE package_name = :name AND class_name = :tag AND user = :time AND type != 0")
    fun findAllByTag(name: String, tag: String, time: Long): List<ShortcutEntity>

    /**
     * LIMIT 1 has no ORDER BY here, so when several rows match, SQLite decides which one is
     * returned.
     */
    @Query("SELECT * FROM Shortcut WHERE package_name = :name AND shortcut_id = :tag AND user = :time LIMIT 1")
    fun findOne(name: String, tag: String, time: Long): ShortcutEntity?

    @Query("SELECT id FROM Shortcut WHERE package_name = :name AND shortcut_id = :tag AND user = :time LIMIT 1")
    fun findIdFor(name: String, tag: String, time: Long): Int?

    @Query("DELETE FROM Shortcut WHERE id = :slot")
    fun delete(slot: Int)

    @Query("SELECT id, shortcut_id FROM Shortcut WHERE package_name = :name AND user = :time")
    fun findTags(name: String, time: Long): List<Tag>

    /**
     * Updates only the given row's rank; no other row is shifted.
     */
    @Query("UPDATE Shortcut SET rank = :position WHERE id = :slot")
    fun swapOrder(slot: Int, position: Int)

    @Query("DELETE FROM Shortcut WHERE id IN (:ids)")
    fun deleteIdList(ids: List<Int>)

    /** The app shortcuts (type 0) stored for one package of one user. */
    @Query("SELECT * FROM Shortcut WHERE package_name = :packageName AND user = :user AND type = 0")
    fun getByPackage(packageName: String, user: Long): List<ShortcutEntity>

    class SlotLabel(val slotId: Int, val label: String)
}
