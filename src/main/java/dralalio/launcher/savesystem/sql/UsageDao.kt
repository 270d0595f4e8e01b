package dralalio.launcher.savesystem.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.launcher.SaveRecord

/** Item launches (Oc table): one row per launch, keyed by its time. */
@Dao
interface UsageDao {
    /**
     * Two launches recorded at the same time clash, and the later one replaces the earlier.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: SaveRecord)

    /** Launches from start (inclusive) to end (exclusive), oldest first. */
    @Query("SELECT * FROM Oc WHERE date >= :start AND date < :end ORDER BY date")
    fun getBetween(start: Long, end: Long): List<SaveRecord>

    /** Launch counts of each item since the given time, most launched first. */
    @Query("SELECT item_id, item_type, COUNT(*) AS count FROM Oc WHERE date >= :since GROUP BY item_id, item_type ORDER BY count DESC")
    fun countSince(since: Long): List<ItemCount>

    /**
     * Sets the flags on every launch row of the item, past launches included.
     */
    @Query("UPDATE Oc SET flags = :flags WHERE item_id = :itemId AND item_type = :itemType")
    fun setFlags(itemId: Int, itemType: Int, flags: Int)

    /**
     * A countSince row: item_id and item_type fill the embedded id, and count holds the COUNT(*)
     * alias.
     */
    class ItemCount(
        @androidx.room.Embedded val item: ItemInfoId,
        val count: Int,
    )
}
