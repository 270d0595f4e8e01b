package dralalio.launcher.savesystem.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import app.launcher.Profile

/** Contextual profiles (ContextualProfile table) and the items of their feeds (Feed table). */
@Dao
interface ProfileDao {
    /** @return the row id, which is the new profile's id */
    @Insert
    fun insertProfile(profile: Profile): Long

    /**
     * Deletes only the ContextualProfile row. Feed items are cleared separately through
     * deleteAllItems.
     */
    @Query("DELETE FROM ContextualProfile WHERE uuid = :uuid")
    fun deleteProfile(uuid: String)

    /**
     * Profiles come grouped by feed type. Within one type the order is whatever SQLite returns.
     */
    @Query("SELECT * FROM ContextualProfile ORDER BY feed_type")
    fun getAllProfiles(): List<Profile>

    /**
     * Null when no profile has this uuid.
     */
    @Query("SELECT * FROM ContextualProfile WHERE uuid = :uuid")
    fun findByUuid(uuid: String): Profile?

    @Query("SELECT item_id, item_type FROM Feed WHERE id = :feedId AND type = :feedType ORDER BY item_index")
    fun getItemsForProfile(feedId: Int, feedType: Int): List<ItemInfoId>

    /**
     * Both id and type must match, so a feed of another type with the same id keeps its items.
     */
    @Query("DELETE FROM Feed WHERE id = :feedId AND type = :feedType")
    fun deleteAllItems(feedId: Int, feedType: Int)
}
