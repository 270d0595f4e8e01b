/*
 * Connects the platform LauncherApps service to the save system: it registers itself as the
 * service callback, answers queries for activities, shortcuts and shortcut-config activities
 * across user profiles, and starts activities and shortcuts. Package events are turned into lists
 * of PackageStamp (package name plus user serial) and dispatchChange starts the task matching
 * their ChangeType. Shortcut changes are instead gathered for one second in pendingChanges and
 * handed to the ChangesListener as one set. The object gives itself to core.addReleasable in init,
 * and terminate unregisters the callback.
 */
package dralalio.launcher.savesystem

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.UserHandle
import android.widget.Toast

import app.launcher.AddShortcutsTask
import app.launcher.DeleteShortcutsTask
import app.launcher.DisabledSaveRemover
import app.launcher.ErrorReporter
import app.launcher.HideShortcutsTask
import app.launcher.InitialLoadTask
import app.launcher.ItemInfo
import app.launcher.ShortcutItems as ShortcutConfigItem
import app.launcher.ShortcutInfoWrapper
import app.launcher.ShortcutItem

import dralalio.launcher.R
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.core.Terminable
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.PackageStamp
import dralalio.launcher.util.PackageStampSet
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SdkLevels

class LauncherAppsCallback(private val core: SaveSystemComponent) : LauncherApps.Callback(), Terminable {

    /**
     * Selects which task dispatchChange starts; the callbacks in this class only produce ADD and
     * REMOVE_HIDE, so the other two arrive only through outside calls to dispatchChange.
     */
    enum class ChangeType {
        ADD,
        REMOVE_DISABLE,
        REMOVE_HIDE,
        REMOVE_DELETE
    }

    private val context = core.context
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Receives each batch of shortcut changes; if it is null when a batch fires, that batch is
     * discarded.
     */
    var listener: ChangesListener? = null

    interface ChangesListener {
        fun onChangesReady(changes: PackageStampSet<PackageStamp>)
    }

    /**
     * The callback is registered before InitialLoadTask starts, so package events that arrive
     * while the load runs still reach this object.
     */
    init {
        core.addReleasable(this)

        launcherApps.registerCallback(this)
        // Brings the stored apps in step with the installed ones, which also fills the empty
        // database on the first start.
        InitialLoadTask(core, this)
    }

    /**
     * Never set to true here; when true, the next onPackagesAvailable reruns the initial load
     * instead of queuing an ADD, and clears the flag so the reload happens once.
     */
    var pendingInitialLoad = false

    /**
     * Only pinned shortcuts, and only their key fields; with one profile the result list is
     * returned as is, otherwise the lists of all profiles are concatenated.
     */
    val allPinnedShortcuts: List<ShortcutItem>
        get() {
            // This local variable shadows the queryFlags property.
            var queryFlags = LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
            queryFlags = queryFlags or LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY

            return core.users.profiles().let { users ->
                if (users.size == 1) {
                    queryShortcuts(queryFlags, null, users.first())
                } else {
                    ArrayList<ShortcutItem>().also { result ->
                        users.forEach { user ->
                            result.addAll(queryShortcuts(queryFlags, null, user))
                        }
                    }
                }
            }
        }

    /**
     * A null packageName lists launchable activities of every package, combined across profiles in
     * the same way as allPinnedShortcuts.
     */
    fun getAllActivityList(packageName: String? = null): List<LauncherActivityInfo> =
        core.users.profiles().let { users ->
            if (users.size == 1) {
                getActivityList(packageName, users.first())
            } else {
                ArrayList<LauncherActivityInfo>().also { result ->
                    users.forEach { user ->
                        result.addAll(getActivityList(packageName, user))
                    }
                }
            }
        }

    /**
     * Default flags for getShortcuts, getShortcutsForUser and getShortcut: dynamic, pinned and
     * manifest shortcuts together.
     */
    private val queryFlags: Int = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or
            LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or
            LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST

    /**
     * Null when no batch is waiting; otherwise holds the stamps gathered since the first shortcut
     * change of the current one-second window.
     */
    private var pendingChanges: PackageStampSet<PackageStamp>? = null

    fun getActivityList(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> {
        if (user == null) {
            return emptyList()
        }

        return launcherApps.getActivityList(packageName, user)
    }

    fun getShortcuts(packageName: String?, user: UserHandle?): List<ShortcutItem> {
        return queryShortcuts(queryFlags, packageName, user)
    }

    /**
     * Activity and shortcut ids are applied only when a package is given. A SecurityException, an
     * IllegalStateException or a null result all yield an empty list; each result is wrapped with
     * core and this callback.
     */
    private fun queryShortcuts(flags: Int, packageName: String?, user: UserHandle?, activity: ComponentName? = null, shortcutIds: List<String>? = null): List<ShortcutItem> {
        val query = LauncherApps.ShortcutQuery()
        query.setQueryFlags(flags)
        if (packageName != null) {
            query.setPackage(packageName)
            query.setActivity(activity)
            query.setShortcutIds(shortcutIds)
        }

        val shortcuts = try {
            launcherApps.getShortcuts(query, user)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalStateException) {
            null
        } ?: return emptyList()

        return shortcuts.map { item: ShortcutInfo ->
            ShortcutInfoWrapper(core, this, item)
        }
    }

    /**
     * Pinned shortcuts only; pinShortcut reads the package's current pinned set through this.
     */
    fun getPackageShortcuts(packageName: String?, user: UserHandle?): List<ShortcutItem> {
        return queryShortcuts(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)
    }

    fun getShortcutsForUser(user: UserHandle?): List<ShortcutItem> {
        return queryShortcuts(queryFlags, null, user)
    }

    /**
     * Looks up a single id with the default flags; a null user or no match gives null.
     */
    fun getShortcut(packageName: String, user: UserHandle?, id: String): ShortcutItem? {
        if (user == null) {
            return null
        }
        return queryShortcuts(queryFlags, packageName, user, null, listOf(id)).firstOrNull()
    }

    /**
     * Any exception while loading the icon yields null.
     */
    fun getShortcutIcon(item: ShortcutInfo, iconDpi: Int): Drawable? {
        return try {
            launcherApps.getShortcutIconDrawable(item, iconDpi)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Below API 25 the answer is true without asking the service; from API 25 on, a failed call is
     * reported and the result stays false.
     */
    fun hasShortcutHostPermission(): Boolean {
        var result = !SdkLevels.hasApi25
        if (!result) {
            try {
                result = launcherApps.hasShortcutHostPermission()
            } catch (e: SecurityException) {
                ErrorReporter.report(e, "Failed to make shortcut manager call")
            } catch (e: IllegalStateException) {
                ErrorReporter.report(e, "Failed to make shortcut manager call")
            }

        }
        return result
    }

    /**
     * From API 26 a null key covers every profile and package, while a key whose user is null
     * yields no users and so an empty list. Below API 26 only the current user is served and
     * create-shortcut activities are found through the package manager.
     */
    fun getShortcutConfigItems(key: PackageUserKey?): List<ItemInfo> {
        val pm = context.packageManager

        val items: MutableList<ItemInfo>
        if (SdkLevels.hasApi26) {
            val myUserHandle = core.users.currentUser
            items = ArrayList()
            var packageName: String? = null
            if (key != null) {
                packageName = key.packageName
            }

            val users: List<UserHandle>
            if (key == null) {
                users = core.users.profiles()
            } else {
                users = key.user?.let { listOf(it) } ?: emptyList()
            }

            for (user in users) {
                val sameProfile = myUserHandle == user
                // The index is the position within this user's list, counted for skipped entries too
                launcherApps.getShortcutConfigActivityList(packageName, user).forEachIndexed { index, info ->
                    if (sameProfile || info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
                        items.add(ShortcutConfigItem.ShortcutInfoItem(core, info, index))
                    }
                }
            }
        } else {
            // A key whose user is null also differs from the current user here and returns an
            // empty list.
            if (key != null && key.user != core.users.currentUser) {
                return emptyList()
            }

            items = ArrayList()
            // The index counts every resolved activity, including those later skipped because
            // their package differs from the key.
            pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0).forEachIndexed { index, info ->
                if (key == null || key.packageName == info.activityInfo.packageName) {
                    items.add(ShortcutConfigItem.ActivityInfoItem(core, info.activityInfo, pm, index))
                }
            }
        }

        return items
    }

    /**
     * A SecurityException yields null instead of an intent sender.
     */
    fun getShortcutConfigIntentSender(info: LauncherActivityInfo): IntentSender? {
        return try {
            launcherApps.getShortcutConfigActivityIntent(info)
        } catch (e: SecurityException) {
            null
        }

    }

    /**
     * Read, change, write: the whole pinned id list is rebuilt from each pinned item's className
     * and passed back to pinShortcuts. A null user does nothing, and failures of the write are
     * ignored.
     */
    fun pinShortcut(key: PackageUserKey, shortcutId: String, pin: Boolean) {
        val packageName = key.packageName
        val user = key.user

        user?.let {
            // Get current pinned shortcut ids
            val pinnedShortcuts = getPackageShortcuts(packageName, user).let { items ->
                ArrayList<String>().apply {
                    items.forEach { item -> add(item.className) }
                }
            }
            if (pin) {
                pinnedShortcuts.add(shortcutId)
            } else {
                // remove drops only the first matching id.
                pinnedShortcuts.remove(shortcutId)
            }

            // Update the set on the LauncherApps
            try {
                launcherApps.pinShortcuts(packageName, pinnedShortcuts, user)
            } catch (ignored: SecurityException) {
            } catch (e: IllegalStateException) {
            }

        }
    }

    /**
     * ActivityNotFoundException must be caught before Exception to get its own message; every
     * other failure shows the generic error toast.
     */
    fun startAppDetails(key: ComponentUserKey, clipBounds: Rect?, opts: Bundle?) {
        try {
            launcherApps.startAppDetailsActivity(key.component, key.user, clipBounds, opts)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Returns false after showing a failure for the three listed exceptions; any other exception
     * propagates to the caller.
     */
    fun startShortcut(packageName: String, shortcutId: String, clipBounds: Rect?, opts: Bundle?, user: UserHandle?): Boolean {
        try {
            launcherApps.startShortcut(packageName, shortcutId, clipBounds, opts, user)
        } catch (e: SecurityException) {
            ErrorReporter.showFailure(context)
            return false
        } catch (e: IllegalStateException) {
            ErrorReporter.showFailure(context)
            return false
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showFailure(context)
            return false
        }

        return true
    }

    /**
     * No exceptions are caught here; the caller sees any failure.
     */
    fun startMainActivity(key: ComponentUserKey, clipBounds: Rect?, opts: Bundle?) {
        launcherApps.startMainActivity(key.component, key.user, clipBounds, opts)
    }

    /**
     * Scans the activities of the component's package for this user and returns the one with the
     * same component, or null.
     */
    fun findActivityInfo(key: ComponentUserKey): LauncherActivityInfo? {
        val user = key.user
        val component = key.component

        for (info in getActivityList(component.packageName, user)) {
            if (info.componentName == component) {
                return info
            }
        }
        return null
    }

    /**
     * A failure to unregister is reported instead of thrown.
     */
    override fun terminate() {
        try {
            launcherApps.unregisterCallback(this)
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }

    }

    /**
     * A removed package starts HideShortcutsTask, not DeleteShortcutsTask.
     */
    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        dispatchOne(PackageStamp(packageName, core.users.serialOf(user)), ChangeType.REMOVE_HIDE)
    }

    override fun onPackageAdded(packageName: String, user: UserHandle) {
        dispatchOne(PackageStamp(packageName, core.users.serialOf(user)), ChangeType.ADD)
    }

    /**
     * A changed package is handled exactly like an added one.
     */
    override fun onPackageChanged(packageName: String, user: UserHandle) {
        dispatchOne(PackageStamp(packageName, core.users.serialOf(user)), ChangeType.ADD)
    }

    /**
     * The replacing flag is not used; the packages become one ADD batch unless an initial load is
     * pending.
     */
    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        when {
            pendingInitialLoad -> {
                pendingInitialLoad = false
                InitialLoadTask(core, this)
            }
            else -> queuePackageChanges(packageNames, user, ChangeType.ADD)
        }
    }

    /**
     * Packages becoming unavailable cause no change here.
     */
    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
    }

    /**
     * Suspension and unsuspension both queue an ADD for the packages.
     */
    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesSuspended(packageNames, user)
        queuePackageChanges(packageNames, user, ChangeType.ADD)
    }

    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesUnsuspended(packageNames, user)
        queuePackageChanges(packageNames, user, ChangeType.ADD)
    }

    /**
     * Below API 25 nothing is recorded. Otherwise a new set is created when none waits, and only a
     * call that adds a new stamp to an empty set schedules delivery. Example: changes for package
     * A at 0 ms and package B at 300 ms give one delivery of {A, B} at about 1000 ms;
     * pendingChanges is then cleared so the next change starts a new batch.
     */
    override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo>, user: UserHandle) {
        super.onShortcutsChanged(packageName, shortcuts, user)
        if (SdkLevels.hasApi25) {
            (pendingChanges ?: PackageStampSet()).also { change ->
                pendingChanges = change
                // The first change in a batch schedules delivery of the whole batch
                if (change.add(PackageStamp(packageName, core.users.serialOf(user))) && change.size == 1) {
                    Handler().postDelayed({
                        pendingChanges?.let {changes ->
                            listener?.onChangesReady(changes)
                        }
                        pendingChanges = null
                    }, 1000)
                }
            }
        }
    }

    /**
     * All packages share the serial of the one user and are dispatched together as a single list.
     */
    private fun queuePackageChanges(packageNames: Array<String>, user: UserHandle, type: ChangeType) {
        val serial = core.users.serialOf(user)
        PackageStampSet<PackageStamp>(packageNames.size).also { map ->
            packageNames.forEach { packageName ->
                map.add(PackageStamp(packageName, serial))
            }
            dispatchChange(map, type)
        }
    }

    /**
     * Starts exactly one task per call and gives it the whole list.
     */
    fun dispatchChange(list: List<PackageStamp>, type: ChangeType) {
        when (type) {
            ChangeType.ADD -> AddShortcutsTask(core, this, list)
            ChangeType.REMOVE_DISABLE -> DisabledSaveRemover(core, list)
            ChangeType.REMOVE_HIDE -> HideShortcutsTask(core, list)
            ChangeType.REMOVE_DELETE -> DeleteShortcutsTask(core, list)
        }
    }

    /**
     * Wraps the stamp in a one-element list so single-package events share dispatchChange.
     */
    private fun dispatchOne(packageStamp: PackageStamp, type: ChangeType) {
        dispatchChange(packageStamp.let { listOf(it) }, type)
    }
}
