package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.LauncherAppsCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads every launcher activity of every profile into the App table, package by package, and
 * brings the placed items in step; rows of packages no longer installed are deleted.
 */
class InitialLoadTask(private val component: SaveSystemComponent, private val callback: LauncherAppsCallback) {
    init {
        component.launch {
            // Rows are read on the IO dispatcher. dispatch runs only after the whole read is done,
            // back in the component's context.
            withContext(Dispatchers.IO) { collect() }.dispatch()
        }
    }

    private fun collect(): ItemChangeBatch {
        val batch = ItemChangeBatch(component)
        val factory = AppEntityFactory(component)
        // One pool for the whole load, so new rows of different packages never share an id.
        val idPool = IdPool(component)
        val dao = component.dataBase.appDao
        val userHelper = component.users
        // Stored rows are keyed by package and user serial. Each key is removed when installed
        // activities claim it, so what remains belongs to packages no longer installed.
        val stored = dao.getAll().groupBy { it.packageName to it.user }.toMutableMap()
        // The user is turned into its serial so these keys match the user column of the stored
        // rows.
        callback.getAllActivityList().groupBy { it.componentName.packageName to userHelper.serialOf(it.user) }
            .forEach { (key, activities) ->
                syncApps(component, factory, idPool, batch, stored.remove(key).orEmpty(), activities)
            }
        // Leftover packages sync against no activities, which deletes their rows.
        stored.values.forEach { rows -> syncApps(component, factory, idPool, batch, rows, emptyList()) }
        return batch
    }
}
