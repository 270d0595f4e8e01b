/*
 * Room DAO over the App table, plus one read of Post. Most lookups find an App row by package
 * name, class name and user, and return the whole row as IconCallback, its id or its icon blob.
 * Other methods count, list, insert, replace, update and delete rows. Ordering lives in the rank
 * column: reorder writes positions through moveItem one row at a time, getAllItems reads them
 * back, and updateOrder resets listed rows to rank 0.
 */
package app.launcher

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import dralalio.launcher.util.ItemList

@Dao
abstract class ItemDao2 {
    /**
     * The mask test needs every bit of kind set in flags: kind 6 matches flags 6 or 7 but not 4,
     * and kind 0 matches every row of that user.
     */
    @Query("SELECT id FROM App WHERE user = :value AND (flags & :kind) = :kind")
    abstract fun findIds(value: Long, kind: Int): List<Int>

    @Query("SELECT * FROM App WHERE user = :userVersion")
    abstract fun findByUser(userVersion: Long): List<IconCallback>

    /**
     * Returns null when no row has this package, class and user.
     */
    @Query("SELECT * FROM App WHERE package_name = :key AND class_name = :secondaryKey AND user = :value")
    abstract fun findByKey(key: String, secondaryKey: String, value: Long): IconCallback?

    @Query("SELECT * FROM App WHERE package_name = :type AND user = :userVersion")
    abstract fun findItems(type: String, userVersion: Long): List<IconCallback>

    @Query("SELECT icon FROM App WHERE package_name = :key AND class_name = :secondaryKey AND user = :value")
    abstract fun getBlobByKey(key: String, secondaryKey: String, value: Long): ByteArray

    @Query("SELECT id FROM App WHERE package_name = :key AND class_name = :secondaryKey AND user = :value")
    abstract fun findIdByKey(key: String, secondaryKey: String, value: Long): Int?

    @Query("SELECT id FROM App WHERE package_name = :type AND user = :userVersion")
    abstract fun getIndices(type: String, userVersion: Long): IntArray

    /**
     * LIMIT 1 yields a single id when the package has several class rows for the user; with no
     * ORDER BY, which one is returned is not fixed.
     */
    @Query("SELECT id FROM App WHERE package_name = :name AND user = :value LIMIT 1")
    abstract fun findIdByName(name: String, value: Long): Int?

    /**
     * @return `true` if exactly one match is counted for [names]
     */
    fun exists(names: List<String>) = countMatching(names) == 1

    /**
     * Requires exactly one row, so this is false both when the name is absent and when it appears
     * twice.
     */
    fun existsByName(name: String): Boolean = countByName(name) == 1

    /**
     * Counts rows, not distinct names, so two rows sharing one name add 2.
     */
    @Query("SELECT COUNT(*) FROM App WHERE package_name IN (:query)")
    abstract fun countMatching(query: List<String>): Int

    @Query("SELECT COUNT(*) FROM App WHERE package_name = :name")
    abstract fun countByName(name: String): Int

    /**
     * Null entries are skipped. Any other entry whose record type is not 0 makes check throw
     * IllegalStateException, and ranks already written for earlier entries stay as they are.
     */
    open fun reorder(itemOrders: Array<ItemList.ItemOrder?>) {
        for (itemOrder in itemOrders) {
            itemOrder?.let {
                val link = it.info.record
                check(link.type == 0)
                moveItem(link.id, it.position)
            }
        }
    }

    /**
     * Ties in rank fall back to id: rows (id 5, rank 0) and (id 2, rank 0) come back as 2, then 5.
     */
    @Query("SELECT id, rank FROM App ORDER BY rank, id")
    abstract fun getAllItems(): Array<ItemRow>

    @Query("SELECT * FROM Post")
    abstract fun getAllRecords(): Array<ItemRecord?>

    @Query("SELECT * FROM App")
    abstract fun getAll(): Array<IconCallback>

    @Query("SELECT * FROM App WHERE id = :id")
    abstract fun getById(id: Int): IconCallback?

    @Query("SELECT icon FROM App WHERE id = :id")
    abstract fun getBlob(id: Int): ByteArray

    @Query("UPDATE App SET rank = :newPosition WHERE id = :itemId")
    abstract fun moveItem(itemId: Int, newPosition: Int)

    @Insert
    abstract fun insert(info: IconCallback)

    /**
     * REPLACE overwrites a row whose key conflicts, whereas insert, with the default strategy,
     * fails on a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveAll(info: List<IconCallback>)

    @Update
    abstract fun update(info: IconCallback)

    @Delete
    abstract fun delete(vararg infos: IconCallback)

    @Query("DELETE FROM App WHERE id IN (:ids)")
    abstract fun deleteByIds(ids: List<Int>)

    /**
     * The max id is nullable, so callers must handle null as well as zero.
     */
    @Query("SELECT MAX(id) FROM App")
    abstract fun maxId(): Int?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun replaceAll(list: List<IconCallback>)

    @Query("DELETE FROM App")
    abstract fun clear()

    /**
     * Every listed id gets rank 0, and getAllItems then orders those rows among themselves by id.
     */
    @Query("UPDATE App SET rank = 0 WHERE id IN (:array)")
    abstract fun updateOrder(array: IntArray)
}
