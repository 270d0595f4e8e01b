package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One contextual profile (ContextualProfile table, schema 47). Its id is also the id of the feed
 * that holds the profile's items.
 */
@Entity(tableName = "ContextualProfile", indices = [Index(value = ["uuid"], unique = true)])
class Profile(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "feed_type") var id: Int,
    @ColumnInfo(name = "uuid") var uuid: String,
    @ColumnInfo(name = "flags") var flags: Int,
    @ColumnInfo(name = "creation_time") var creationTime: Long,
    @ColumnInfo(name = "last_trigger_time") var lastTriggerTime: Long,
) : Comparable<Profile> {
    /** Profiles order by id, which is their order of creation. */
    override fun compareTo(other: Profile): Int = id.compareTo(other.id)
}
