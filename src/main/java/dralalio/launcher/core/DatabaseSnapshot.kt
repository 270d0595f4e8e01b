/*
 * Reads each launcher table once, at construction, into read-only fields, so code given a snapshot
 * works from one fixed copy instead of querying the database again.
 */
package dralalio.launcher.core

import app.launcher.Product
import app.launcher.IconCallback as SectionEntity
import app.launcher.ShortcutEntity
import app.launcher.ShortcutRange as WidgetEntity
import app.launcher.WidgetSizeSource
import dralalio.launcher.savesystem.sql.DataBase

class DatabaseSnapshot(database: DataBase) {
    val database: DataBase
    val version: Int
    val sections: Array<SectionEntity>
    val entries: List<ShortcutEntity>
    val pages: Array<WidgetSizeSource>
    val widgets: Array<WidgetEntity>
    val hiddenItems: List<Product>

    init {
        this.database = database
        // Falls back to 0 when maxId returns null, as it does for an empty table.
        this.version = this.database.appDao.maxId() ?: 0
        this.sections = this.database.appDao.getAll()
        this.entries = this.database.shortcutTable().getAll()
        this.pages = this.database.widgetDao().getAll()
        this.widgets = this.database.feedDao().getAll(0)
        this.hiddenItems = this.database.purchaseDao().getAll()
    }
}
