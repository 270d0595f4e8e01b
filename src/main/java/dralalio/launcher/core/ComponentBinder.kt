package dralalio.launcher.core

import android.content.Context
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import dralalio.launcher.savesystem.LauncherAppsCallback

/**
 * Binds package watchers (AppComponent.PackageEntry) to the system's package events, so each
 * entry knows whether its package is installed and hears when it is added, changed or removed.
 */
class ComponentBinder(
    private val component: AppComponent,
    private val callback: LauncherAppsCallback
) : LauncherApps.Callback(), Terminable {
    private val launcherApps = component.context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private val entries = mutableListOf<AppComponent.PackageEntry>()

    init {
        // Registered as releasable, so terminate unregisters the callback.
        component.addReleasable(this)
        launcherApps.registerCallback(this)
    }

    /**
     * Registers the entry for package events; its installed state is read at once.
     */
    fun addReleasable(entry: AppComponent.PackageEntry) {
        // Installed means getActivityList finds at least one activity for the launcher's own
        // profile.
        entry.isInstalled = callback.getActivityList(entry.packageName, Process.myUserHandle()).isNotEmpty()
        entries.add(entry)
    }

    /**
     * Reads every entry's installed state again (after a profile change) and tells the entries
     * whose state changed.
     */
    fun reload() {
        // A copy, so entries may be added or removed while they are told.
        for (entry in ArrayList(entries)) {
            val installed = callback.getActivityList(entry.packageName, Process.myUserHandle()).isNotEmpty()
            // Entries whose state is unchanged are not told.
            if (installed == entry.isInstalled) continue
            if (installed) entry.onPackageInstalled() else entry.onPackageRemoved()
        }
    }

    private fun forPackage(packageName: String, user: UserHandle, action: (AppComponent.PackageEntry) -> Unit) {
        // Events of other profiles, such as a work profile, are ignored.
        if (user != Process.myUserHandle()) return
        // Every entry for the package hears, not only the first.
        for (entry in ArrayList(entries)) if (entry.packageName == packageName) action(entry)
    }

    override fun onPackageAdded(packageName: String, user: UserHandle) =
        forPackage(packageName, user) { it.onPackageInstalled() }

    override fun onPackageChanged(packageName: String, user: UserHandle) =
        forPackage(packageName, user) { it.onPackageChanged() }

    override fun onPackageRemoved(packageName: String, user: UserHandle) =
        forPackage(packageName, user) { it.onPackageRemoved() }

    /**
     * Packages coming back count as installed, whether or not they are being replaced.
     */
    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        for (name in packageNames) forPackage(name, user) { it.onPackageInstalled() }
    }

    /**
     * Packages going away count as removed, even while being replaced.
     */
    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        for (name in packageNames) forPackage(name, user) { it.onPackageRemoved() }
    }

    override fun terminate() {
        launcherApps.unregisterCallback(this)
        // Entries are dropped, so later events reach none of them.
        entries.clear()
    }
}
