package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One post of the Post table (schema 47), as received from the message stream. */
@Entity(tableName = "Post")
class ItemRecord(
    @PrimaryKey @ColumnInfo(name = "id") var id: Int,
    @ColumnInfo(name = "title") var title: String,
    @ColumnInfo(name = "type") var type: String,
    @ColumnInfo(name = "timestamp") var timestamp: Long,
    @ColumnInfo(name = "img_url") var imgUrl: String?,
    @ColumnInfo(name = "content") var content: String?,
    @ColumnInfo(name = "flags") var flags: Int,
)
