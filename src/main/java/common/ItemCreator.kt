package common

import dralalio.launcher.core.AppComponent

/**
 * Hands out the ids of new saved widget rows, counting up from the highest stored one. Reads the
 * database, so call it off the main thread.
 */
class ItemCreator(private val component: AppComponent) {
    /**
     * An empty table gives null and so the id 1; a highest id of 7 gives 8.
     */
    fun nextWidgetId(): Int = (component.dataBase.widgetDao().maxId() ?: 0) + 1
}
