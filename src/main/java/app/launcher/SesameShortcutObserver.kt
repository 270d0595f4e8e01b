package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.util.PackageStamp
import dralalio.launcher.util.PackageStampSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Started instead of a full load once the app shortcuts were loaded before: it brings the stored
 * shortcuts of every installed package of every profile up to date with what the system reports
 * now, as a package change would.
 */
class SesameShortcutObserver(
    component: SaveSystemComponent,
    manager: ShortcutManager,
    callback: LauncherAppsCallback,
) {
    init {
        component.launch {
            // The profile and activity queries run on the IO dispatcher. onChangesReady then runs
            // back on the component's own context, after every profile was walked.
            val packages = withContext(Dispatchers.IO) {
                val set = PackageStampSet<PackageStamp>()
                for (user in component.users.profiles()) {
                    val serial = component.users.serialOf(user)
                    // Stamps are keyed by package name and user serial, so the same package in two
                    // profiles gives two stamps.
                    callback.getActivityList(null, user).forEach { set.add(PackageStamp(it.componentName.packageName, serial)) }
                }
                set
            }
            manager.onChangesReady(packages)
        }
    }
}
