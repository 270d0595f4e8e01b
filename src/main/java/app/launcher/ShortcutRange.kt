/*
 * Room entity stored in the Feed table.
 */
package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import dralalio.launcher.savesystem.sql.ItemInfoId

/**
 * Property names differ from their columns: start is stored as id, end as type and
 * oldEntryAllFlags as item_index. Together these three columns form the composite key, and
 * oldEntry's fields are flattened into the same row.
 */
@Entity(tableName = "Feed", primaryKeys = ["id", "type", "item_index"])
class ShortcutRange(@ColumnInfo(name = "id") val start: Int,
                    @ColumnInfo(name = "type") val end: Int,
                    @Embedded val oldEntry: ItemInfoId,
                    @ColumnInfo(name = "item_index") val oldEntryAllFlags: Int)
