package app.launcher

import androidx.room.ColumnInfo

/** A shortcut row's id with the shortcut id the app gave it (ShortcutTable.getTags, findTags). */
class Tag(
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "shortcut_id") val shortcutId: String,
)
