package dralalio.launcher.savesystem.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.launcher.ShortcutRange

/** Items listed in feeds (Feed table): one row per item, feed and position. */
@Dao
interface FeedDao {
    /**
     * Sorted by feed id, then position, so each feed's items come out together and in order.
     */
    @Query("SELECT * FROM Feed WHERE type = :type ORDER BY id, item_index")
    fun getAll(type: Int): Array<ShortcutRange>

    /**
     * REPLACE: a row with an existing key overwrites it, so rewriting a feed after clearFeed never
     * fails on conflicts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(rows: List<ShortcutRange>)

    /** Empties one feed (its id and mode) before its items are written again. */
    @Query("DELETE FROM Feed WHERE id = :feedId AND type = :mode")
    fun clearFeed(feedId: Int, mode: Int)

    /** Takes one item out of every feed. */
    @Query("DELETE FROM Feed WHERE item_id = :itemId AND item_type = :itemType")
    fun removeItem(itemId: Int, itemType: Int)

    /** Takes the items of one type with these ids out of every feed. */
    @Query("DELETE FROM Feed WHERE item_type = :itemType AND item_id IN (:itemIds)")
    fun removeItems(itemIds: List<Int>, itemType: Int)
}
