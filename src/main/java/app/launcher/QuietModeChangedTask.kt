package app.launcher

import android.os.UserHandle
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
        // The batch is built on the IO dispatcher, then dispatched back in the save system's
        // scope.
        saveSystem.launch {
            withContext(Dispatchers.IO) {
                buildQuietModeChanges()
            }.dispatch()
        }
    }
    fun buildQuietModeChanges(): ItemChangeBatch {
        val changeBatch = ItemChangeBatch(saveSystem)
        val factory = AppEntityFactory(saveSystem)
        val appComponent = saveSystem.getAppComponent()
        val quiet = appComponent.getUserProfiles().isQuietModeEnabled(userHandle)
        val launcherApps = saveSystem.getLauncherComponent().getLauncherApps()
        // Every activity of the profile's apps is relocked and refreshed, even those with no
        // stored launch item.
        for (app in launcherApps.getActivities(saveSystem.getAppComponent().getAppsFor(userHandle))) {
            val packageItem = saveSystem.getItemRepository()
                .getLaunchItem(app.getId())
            factory.setLocked(app,quiet)
            // A failing refresh is only reported, so one bad app does not stop the rest of the
            // batch.
            ErrorReporter.report {
                launcherApps.refresh(app)
            }
            // Only apps that already have a launch item produce a change.
            packageItem?.let {
                changeBatch.add(ItemChangeBatch.Change(it,app), false)
            }
        }
        return changeBatch
    }
}
