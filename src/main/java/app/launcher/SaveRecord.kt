/*
 * A Room entity in table "Oc" holding an id, an embedded ItemInfoId and a timestamp, stored under
 * the column names "date" and "flags".
 */
package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import dralalio.launcher.savesystem.sql.ItemInfoId

@Entity(tableName = "Oc")
class SaveRecord(
    @PrimaryKey @ColumnInfo(name = "date") val id: Long,
    @Embedded val save: ItemInfoId,
    @ColumnInfo(name = "flags") val timestamp: Long,
) {
    override fun toString(): String =
        "AgTPwgm0Z+0(KQb+yQ=" + id + ", JAnswzSZ=" + save + ", Kwvryw4=" + timestamp + ")"
}
