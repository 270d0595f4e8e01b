/*
 * Recomputes the locked state of every stored app for one user after that user's quiet mode
 * changes. Construction is enough to start the work: a coroutine in the save system builds an
 * ItemChangeBatch on the IO dispatcher, then dispatches it once withContext returns. The builder
 * reads the user's quiet mode, marks each app of that user locked or unlocked, and writes it back
 * to the database. It also queues a launch change for each app that has a shortcut slot.
 */
package app.launcher

import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.AppEntityFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuietModeChangedTask(
    private val saveSystem: SaveSystemComponent,
    private val userHandle: UserHandle
) {
    init {
        saveSystem.launch {
            withContext(Dispatchers.IO) {
                buildQuietModeChanges()
            }.dispatch()
        }
    }
    fun buildQuietModeChanges(): ItemChangeBatch {
        val changeBatch = ItemChangeBatch(saveSystem)
        val factory = AppEntityFactory(saveSystem)
        val userManager = saveSystem.context.getSystemService(UserManager::class.java)
        val quiet = userManager.isQuietModeEnabled(userHandle)
        val appDao = saveSystem.dataBase.appDao
        for (app in appDao.findByUser(saveSystem.users.serialOf(userHandle))) {
            val packageItem = saveSystem.shortcutManager
                .getSlot(app.id)
            factory.setLocked(app,quiet)
            // A failed update is reported and the loop goes on; that app's change is still added
            // to the batch.
            try {
                appDao.update(app)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            // An app with no slot is updated in the database but adds no change.
            packageItem?.let {
                changeBatch.add(ItemChangeBatch.LaunchChange(it,app), false)
            }
        }
        return changeBatch
    }
}
