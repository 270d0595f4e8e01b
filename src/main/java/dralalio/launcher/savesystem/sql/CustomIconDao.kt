package dralalio.launcher.savesystem.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The custom icons chosen for items (CustomIcon table), one row per item and launcher-wide icon
 * pack at the time of the choice; the rows are also the records CustomIconUploadWorker uploads.
 */
@Dao
abstract class CustomIconDao {
    /**
     * REPLACE: a second choice with the same key overwrites the first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(icon: CustomIcon)

    /**
     * Clears the item's choice under one launcher pack only; remove clears it under every pack.
     */
    @Query("DELETE FROM CustomIcon WHERE item_id = :itemId AND item_type = :itemType AND launcher_icon_pack_package_name = :launcherPack")
    abstract fun delete(itemId: Int, itemType: Int, launcherPack: String)

    /**
     * Every stored choice as an upload record: the item, its type, "pack/resource" of the icon and,
     * for apps, the app's label.
     */
    @Query("SELECT c.item_id AS id, c.item_type AS slot, c.icon_icon_pack_package_name || '/' || IFNULL(c.icon_resource_name, '') AS iconPath, a.label AS label FROM CustomIcon c LEFT JOIN App a ON c.item_type = 0 AND a.id = c.item_id")
    abstract fun loadRecords(): List<IconRecord>

    /**
     * Every launcher pack and suggestion of the item goes, e.g. when the item itself is deleted.
     */
    @Query("DELETE FROM CustomIcon WHERE item_id = :id AND item_type = :slot")
    abstract fun remove(id: Int, slot: Int)

    /**
     * Runs the query again on each read.
     */
    val records: List<IconRecord>
        get() = loadRecords()

    /** Stores the icon chosen for the item from iconPack while launcherPack is the global pack. */
    open fun update(record: ItemInfoId, iconPack: String, resourceName: String?, icon: ByteArray?, iconColor: Int, launcherPack: String) {
        // flags 0, suggestion index 0 and version 1 are fixed, so a new choice always replaces
        // suggestion 0 under launcherPack.
        insert(CustomIcon(record.id, record.type, 0, iconPack, resourceName, icon, iconColor, launcherPack, 0, 1))
    }

    /** The item went back to its default icon under launcherPack: its stored choice goes. */
    open fun refresh(record: ItemInfoId, launcherPack: String) {
        delete(record.id, record.type, launcherPack)
    }

    class IconRecord(val id: Int, val slot: Int, val iconPath: String, val label: String?)
}
