package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One vote option of a post (VoteOption table, schema 47); it goes with its post. */
@Entity(
    tableName = "VoteOption",
    foreignKeys = [ForeignKey(
        entity = ItemRecord::class, parentColumns = ["id"], childColumns = ["post"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE
    )],
    indices = [Index(value = ["post"])]
)
/**
 * Deleting or renumbering a post deletes or renumbers its options through the cascade. The index
 * on post keeps that lookup from scanning the whole table.
 */
class ItemEntity(
    @PrimaryKey @ColumnInfo(name = "id") var id: Int,
    @ColumnInfo(name = "post") var post: Int,
    @ColumnInfo(name = "data") var data: String,
)
