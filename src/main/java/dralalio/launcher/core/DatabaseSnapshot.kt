package dralalio.launcher.core

import app.launcher.Product
import app.SectionEntity
import app.ShortcutEntity
import app.WidgetEntity
import app.launcher.WidgetSizeSource
import dralalio.launcher.savesystem.sql.DataBase

/**
 * Reads all tables once at construction, so later readers see one consistent set of loaded data.
 */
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
        // A missing stored version is treated as 0.
        this.version = this.database.metadata().version() ?: 0
        this.sections = this.database.metadata().sections()
        this.entries = this.database.shortcuts().all()
        this.pages = this.database.pageTable().pages()
        // Only widgets matching the argument 0 are loaded.
        this.widgets = this.database.widgetTable().widgets(0)
        this.hiddenItems = this.database.hiddenItemTable().hiddenItems()
    }
}
