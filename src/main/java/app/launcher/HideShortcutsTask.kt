package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.util.PackageStamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Packages removed: their App rows are kept but marked hidden, so the placed items leave the lists
 * and come back with their settings if the package is installed again.
 */
class HideShortcutsTask(private val component: SaveSystemComponent, private val packages: List<PackageStamp>) {
    init {
        component.launch {
            // Database work runs on IO. The batch is dispatched back in the component's own
            // context.
            withContext(Dispatchers.IO) { collect() }.dispatch()
        }
    }

    private fun collect(): ItemChangeBatch {
        val batch = ItemChangeBatch(component)
        val factory = AppEntityFactory(component)
        val dao = component.dataBase.appDao
        for (stamp in packages) {
            // Failures are per package, so one bad package does not stop the rest.
            try {
                for (row in dao.findItems(stamp.packageName, stamp.userSerial)) {
                    factory.setHidden(row, true)
                    // The hidden flag is written to the row before the change is batched.
                    dao.update(row)
                    // A row with no slot in the shortcut manager is updated but not batched.
                    component.shortcutManager.getSlot(row.id)?.let {
                        batch.add(ItemChangeBatch.LaunchChange(it, row), true)
                    }
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
        return batch
    }
}
