/*
 * For each package-and-user stamp, finds the stored rows and calls setFavorite with true on each
 * row whose id maps to a slot. It queues a launch change for that slot and then deletes all
 * matched rows. The batch is built off the main thread and then dispatched. An exception for one
 * stamp is reported and the loop goes on with the next stamp.
 */
package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.util.PackageStamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DisabledSaveRemover(private val launcher: SaveSystemComponent, private val entries: List<PackageStamp>) {

    init {
        // Collect the changes on a background dispatcher, then apply the batch.
        launcher.launch {
            withContext(Dispatchers.IO) {
                collectEntries()
            }.dispatch()
        }
    }

    private fun collectEntries(): ItemChangeBatch {
        val base = launcher.dataBase
        val shortcutManager = launcher.shortcutManager
        val batch = ItemChangeBatch(launcher)
        entries.forEach { stamp ->
            val pkg = stamp.packageName
            val userSerial = stamp.userSerial
            try {
                val dao = base.appDao
                val matches = dao.findItems(pkg, userSerial)
                // With no matching rows, ifEmpty yields null, so no factory is made and delete is
                // never called.
                matches.ifEmpty { null }?.let { saved ->
                    val factory = AppEntityFactory(launcher)
                    saved.forEach { row ->
                        shortcutManager.getSlot(row.id)?.let { item ->
                            factory.setFavorite(row, true)
                            batch.add(ItemChangeBatch.LaunchChange(item, row), true)
                        }
                    }
                    // Every matched row is deleted, including rows with no slot, which got no
                    // queued change.
                    dao.delete(*saved.toTypedArray())
                }
            } catch (e: Exception) {
                // Errors are caught per stamp, so the stamps that succeed still reach the returned
                // batch.
                ErrorReporter.report(e)
            }
        }
        return batch
    }
}
