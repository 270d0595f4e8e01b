/*
 * Work starts on construction: collect deletes the rows and gathers the removals on the IO
 * dispatcher, and the resulting batch is then dispatched back in the component's scope.
 */
package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.util.PackageStamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Packages gone for good: their App rows are deleted and their items removed. */
class DeleteShortcutsTask(private val component: SaveSystemComponent, private val packages: List<PackageStamp>) {
    init {
        component.launch {
            withContext(Dispatchers.IO) { collect() }.dispatch()
        }
    }

    private fun collect(): ItemChangeBatch {
        val batch = ItemChangeBatch(component)
        val dao = component.dataBase.appDao
        for (stamp in packages) {
            try {
                val ids = dao.getIndices(stamp.packageName, stamp.userSerial).toList()
                dao.deleteByIds(ids)
                ids.forEach { batch.remove(ItemInfoId(it, 0)) }
            } catch (e: Exception) {
                // A failure for one package is reported and the loop goes on with the next, so one
                // bad stamp does not stop the rest.
                ErrorReporter.report(e)
            }
        }
        return batch
    }
}
