package dralalio.launcher.savesystem.sql

import androidx.room.ColumnInfo

/**
 * Names one stored item: its row id and its type (0 app, 1 widget, 2 shortcut). Rows that point at
 * an item (Feed, Oc) hold it as the item_id and item_type columns.
 */
data class ItemInfoId(
    @ColumnInfo(name = "item_id") val id: Int,
    @ColumnInfo(name = "item_type") val type: Int,
)
