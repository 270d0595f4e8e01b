package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.util.PackageStamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Packages added, changed or made available: their apps are read from the system into the App
 * table and the placed items follow; then their shortcuts are brought up to date.
 */
class AddShortcutsTask(
    private val component: SaveSystemComponent,
    private val callback: LauncherAppsCallback,
    private val packages: List<PackageStamp>,
) {
    init {
        // The work starts in the constructor: creating the object runs the task.
        component.launch {
            // System reads and database writes run on IO; the batch is dispatched afterwards in
            // the launching context.
            withContext(Dispatchers.IO) { collect() }.dispatch()
            // Shortcuts are updated only after the apps' changes are out.
            UpdateShortcutTask(component, callback, packages, false)
        }
    }

    private fun collect(): ItemChangeBatch {
        val batch = ItemChangeBatch(component)
        val factory = AppEntityFactory(component)
        val idPool = IdPool(component)
        for (stamp in packages) {
            // A failing package is reported and skipped; the other packages still sync.
            try {
                val user = component.users.userOf(stamp.userSerial)
                val activities = callback.getActivityList(stamp.packageName, user)
                val stored = component.dataBase.appDao.findItems(stamp.packageName, stamp.userSerial)
                syncApps(component, factory, idPool, batch, stored, activities)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
        return batch
    }
}
