package app.launcher

import dralalio.launcher.core.LauncherCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The setup page's load on a repeat run: the launcher's items are read off the main thread and
 * handed to the page, which applies them; the page's progress is full once that is done.
 */
class NewItemsTracker(private val core: LauncherCore, private val page: MenuItemsDialog) {
    init {
        core.launch {
            // Reading the items may block, so it runs on the IO dispatcher. The page is then
            // updated back in core's scope.
            val items = withContext(Dispatchers.IO) { core.shortcutManager.allItems }
            page.onItemsLoaded(items) { page.progress.value = 1f }
        }
    }
}
