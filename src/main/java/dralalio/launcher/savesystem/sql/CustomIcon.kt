package dralalio.launcher.savesystem.sql

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * A custom icon chosen for one item under one launcher icon pack (the CustomIcon table of schema
 * 47); suggestionIndex tells apart several suggestions for the same item and pack.
 */
@Entity(
    tableName = "CustomIcon",
    primaryKeys = ["item_id", "item_type", "launcher_icon_pack_package_name", "suggestion_index"],
    indices = [Index(value = ["item_id", "item_type"]), Index(value = ["launcher_icon_pack_package_name"])]
)
/**
 * The launcher pack is part of the key, so a choice under one global pack never overwrites one
 * under another; suggestion_index allows several per item and pack.
 */
class CustomIcon(
    @ColumnInfo(name = "item_id") var itemId: Int,
    @ColumnInfo(name = "item_type") var itemType: Int,
    @ColumnInfo(name = "flags") var flags: Int,
    @ColumnInfo(name = "icon_icon_pack_package_name") var iconPackPackageName: String,
    @ColumnInfo(name = "icon_resource_name") var resourceName: String?,
    @ColumnInfo(name = "icon") var icon: ByteArray?,
    @ColumnInfo(name = "icon_color") var iconColor: Int,
    @ColumnInfo(name = "launcher_icon_pack_package_name") var launcherIconPackPackageName: String,
    @ColumnInfo(name = "suggestion_index") var suggestionIndex: Int,
    @ColumnInfo(name = "version") var version: Int,
)
