package dralalio.launcher.savesystem

import android.appwidget.AppWidgetProviderInfo
import app.launcher.ShortcutEntity
import app.launcher.WidgetResizer
import app.launcher.WidgetSizeSource
import common.ItemCreator
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.IconResult

/**
 * Icons of stored shortcut rows.
 */
object WidgetRepository {
    /** Gives the shortcut row the chosen icon; null gives it its original icon back. */
    fun packageIcon(entity: ShortcutEntity, icon: IconResult?) {
        // Icon and color are always set together, so a row never mixes a chosen icon with the
        // original color.
        if (icon != null) {
            entity.icon = icon.bytes
            entity.iconColor = icon.iconKey
        } else {
            // With no original stored, the icon becomes null.
            entity.icon = entity.originalIcon
            entity.iconColor = entity.originalIconColor
        }
    }

    /**
     * Saves a new widget row for the bound app widget id and gives back its item. Reads and writes
     * the database, so call it off the main thread.
     */
    fun createWidgetItem(component: AppComponent, creator: ItemCreator, info: AppWidgetProviderInfo, appWidgetId: Int): WidgetResizer {
        // Falls back to the provider's class name when the label loads as null.
        val label = info.loadLabel(component.context.packageManager) ?: info.provider.className
        val density = component.context.resources.displayMetrics.density
        // Unlike shortcuts, widget rows draw their id from the creator before insert; widthPercent
        // 100 places the widget at full width.
        val entity = WidgetSizeSource(
            id = creator.nextWidgetId(),
            packageName = info.provider.packageName,
            className = info.provider.className,
            user = component.users.serialOf(info.profile),
            timeStamp = System.currentTimeMillis(),
            widgetId = appWidgetId,
            widthPercent = 100,
            minWidthDp = (info.minHeight / density).toInt(),
            title = label,
            normalizedLabel = label.lowercase(),
        )
        // Inserted first, so the returned item refers to a stored row.
        component.dataBase.widgetDao().insert(entity)
        // The resizer takes its size rules from the provider info.
        return WidgetResizer(component, entity).also { it.applyProviderInfo(info) }
    }
}
