/*
 * Room DAO for Post rows, with a children lookup on VoteOption rows. It offers id-list lookups and
 * deletes, a replacing insert, and a batch update that drops null entries before Room sees the
 * list.
 */
package app.launcher

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
abstract class ItemDao {
    /**
     * Children come back in ascending id order.
     */
    @Query("SELECT * FROM VoteOption WHERE post = :id ORDER BY id")
    abstract fun getChildren(id: Int): List<ItemEntity>

    /**
     * A record whose primary key already exists overwrites the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(items: ItemRecord)

    @Query("DELETE FROM Post WHERE id IN (:ids)")
    abstract fun deleteByIds(ids: List<Int?>)

    /**
     * Null entries are skipped, so an all-null or empty list results in an empty update call.
     */
    fun updateAll(items: List<ItemEntity?>) = update(items.filterNotNull())

    @Update
    protected abstract fun update(items: List<ItemEntity>)

    /** Every stored post, newest first (the stream screen). */
    @Query("SELECT * FROM Post ORDER BY timestamp DESC")
    abstract fun getAllPosts(): List<ItemRecord>

    @Query("SELECT * FROM Post WHERE id IN (:ids)")
    abstract fun getByIds(ids: List<Int?>): List<ItemRecord>
}
