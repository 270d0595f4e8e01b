package dralalio.launcher.savesystem

import app.launcher.ShortcutEntity
import dralalio.launcher.util.IconResult

/**
 * Icons of stored shortcut rows.
 */
object WidgetRepository {
    /** Gives the shortcut row the chosen icon; null gives it its original icon back. */
    fun packageIcon(entity: ShortcutEntity, icon: IconResult?) {
        if (icon != null) {
            entity.icon = icon.bytes
            entity.iconColor = icon.iconKey
        } else {
            entity.icon = entity.originalIcon
            entity.iconColor = entity.originalIconColor
        }
    }
}
