package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One placed app widget, as stored in the Widget table (schema 47): its provider, its bound
 * widget id, its width in percent of the row, its height in dp and its resize mode
 * (alignment 0 keeps the tile margins, 1 uses none).
 */
@Entity(tableName = "Widget")
class WidgetSizeSource(
    @PrimaryKey @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "package_name") var packageName: String = "",
    @ColumnInfo(name = "class_name") var className: String = "",
    @ColumnInfo(name = "user") var user: Long = 0,
    @ColumnInfo(name = "time_stamp") var timeStamp: Long = 0,
    @ColumnInfo(name = "widget_id") var widgetId: Int = 0,
    @ColumnInfo(name = "width") var widthPercent: Int = 0,
    @ColumnInfo(name = "height") var minWidthDp: Int = 0,
    @ColumnInfo(name = "alignment") var resizeMode: Int = 0,
    @ColumnInfo(name = "label") var title: String = "",
    @ColumnInfo(name = "normalized_label") var normalizedLabel: String = "",
    @ColumnInfo(name = "flags") var flags: Int = 0,
)
