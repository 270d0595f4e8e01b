package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One shortcut row of the Shortcut table (schema 47): an app shortcut (type 0), a legacy intent
 * shortcut or a Sesame shortcut. The id is given by SQLite on insert.
 */
@Entity(tableName = "Shortcut")
class ShortcutEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "package_name") var packageName: String = "",
    @ColumnInfo(name = "class_name") var className: String? = null,
    @ColumnInfo(name = "user") var user: Long = 0,
    @ColumnInfo(name = "shortcut_id") var shortcutId: String = "",
    @ColumnInfo(name = "launch_intents") var launchIntents: String = "",
    @ColumnInfo(name = "categories") var categories: String = "",
    @ColumnInfo(name = "label") var label: String = "",
    @ColumnInfo(name = "original_label") var originalLabel: String? = null,
    @ColumnInfo(name = "normalized_label") var normalizedLabel: String = "",
    @ColumnInfo(name = "flags") var flags: Int = 0,
    @ColumnInfo(name = "icon") var icon: ByteArray? = null,
    @ColumnInfo(name = "icon_color") var iconColor: Int = 0,
    @ColumnInfo(name = "original_icon") var originalIcon: ByteArray? = null,
    @ColumnInfo(name = "original_icon_color") var originalIconColor: Int = 0,
    @ColumnInfo(name = "time_stamp") var timeStamp: Long = 0,
    @ColumnInfo(name = "type") var type: Int = 0,
    @ColumnInfo(name = "fallback_app_id") var fallbackAppId: Int = 0,
    @ColumnInfo(name = "app_id") var appId: Int = 0,
    @ColumnInfo(name = "usage") var usage: Int = 0,
    @ColumnInfo(name = "icon_res") var iconRes: String? = null,
    @ColumnInfo(name = "long_label") var longLabel: String? = null,
    @ColumnInfo(name = "rank") var rank: Int = 0,
)
