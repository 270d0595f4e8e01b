package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One launcher activity of one user, as stored in the App table (schema 47). The id comes from
 * the launcher's own id pool; package, class and user are unique together.
 */
@Entity(
    tableName = "App",
    indices = [Index(value = ["package_name", "class_name", "user"], name = "app_entity_pcu_index", unique = true)]
)
/**
 * The table, column and index names are the stored schema, so changing them needs a Room
 * migration. A second row with the same package, class and user breaks the unique index.
 */
class IconCallback(
    @PrimaryKey @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "package_name") var packageName: String = "",
    @ColumnInfo(name = "class_name") var className: String = "",
    @ColumnInfo(name = "user") var user: Long = 0,
    @ColumnInfo(name = "flags") var flags: Int = 0,
    @ColumnInfo(name = "icon") var icon: ByteArray = ByteArray(0),
    @ColumnInfo(name = "icon_color") var iconColor: Int = 0,
    @ColumnInfo(name = "version_code") var versionCode: Long = 0,
    @ColumnInfo(name = "install_date") var installDate: Long = 0,
    @ColumnInfo(name = "added_to_db_date") var addedToDbDate: Long = 0,
    @ColumnInfo(name = "last_updated_date") var lastUpdatedDate: Long = 0,
    @ColumnInfo(name = "label") var label: String = "",
    @ColumnInfo(name = "normalized_label") var sortName: String = "",
    @ColumnInfo(name = "categories") var categories: Int = 0,
    @ColumnInfo(name = "store_cat") var storeCat: Int = 0,
    @ColumnInfo(name = "usage") var usage: Int = 0,
    @ColumnInfo(name = "rank") var rank: Int = 0,
) {
    /** Stamps of the factory pass that last loaded, saw or changed this entity; kept in memory only. */
    @Ignore var loaded: Long = 0
    @Ignore var lastSeen: Long = 0
    @Ignore var lastUpdate: Long = 0

    /** Keeps a freshly loaded icon bitmap as the stored PNG bytes. */
    fun onBitmapLoaded(bitmap: android.graphics.Bitmap) {
        // When the PNG conversion gives null, the previous icon bytes are kept.
        icon = with(dralalio.launcher.icon.IconLoader.IconUtils) { bitmap.toPngBytes() } ?: return
    }
}
