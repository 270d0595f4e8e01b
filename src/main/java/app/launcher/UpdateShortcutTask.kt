/*
 * Brings the stored shortcut rows for a set of packages in line with the shortcuts the launcher
 * reports now, then sends the resulting changes out in one batch. doInBackground walks the
 * packages on the IO dispatcher, builds the stored and current lists for each and passes them to
 * reconcileShortcuts. That method picks add, remove or update per shortcut. Those methods write
 * shortcutTable and queue events in the shared notifier, and the batch is dispatched only after
 * every package has been processed.
 */
package app.launcher

import android.os.UserHandle
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.util.PackageStamp
import dralalio.launcher.util.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dralalio.launcher.savesystem.WidgetRepository

/**
 * With start left true, the constructor launches doInBackground in the component's scope, so a
 * caller that passes false must call it itself.
 */
class UpdateShortcutTask(
    private val component: SaveSystemComponent,
    private val repository: LauncherAppsCallback,
    private val packages: List<PackageStamp>,
    private val forceUpdate: Boolean,
    start: Boolean = true) {

    private val shortcutTable = component.dataBase.shortcutTable()
    private val idPool: IdPool = IdPool(component)
    private val notifier: ItemChangeBatch = ItemChangeBatch(component)
    /**
     * Set on the first run and never cleared, so each instance can run doInBackground only once.
     */
    private var isRunning: Boolean = false

    init {
        if (start) {
            component.launch { doInBackground() }
        }
    }

    private fun addShortcut(addedShortcut: ShortcutItem) {
        try {
            // Failures here are logged rather than thrown, so one bad item does not stop the rest
            // of the package.
            val shortcutEntity = ShortcutEntityFactory.createItem(component, idPool, addedShortcut, false)
            shortcutTable.insert(shortcutEntity)

            // SystemApp
            if (addedShortcut.isSystemApp) {
                // The id is read back by package, shortcut id and user after the insert, so the
                // create event carries the stored row's id.
                val id: Int? = shortcutTable.findIdFor(
                    shortcutEntity.packageName, shortcutEntity.shortcutId, shortcutEntity.user)
                if (id != null) {
                    shortcutEntity.id = id
                } else {
                    // A missing row ends up in the catch below, and no create event is queued.
                    throw IllegalStateException("id is null")
                }
                notifier.add(ShortcutCreateEvent(component, shortcutEntity))
            }
        } catch (e: Exception) {
            e.logError();
        }
    }

    private fun removeShortcut(removeShortcut: ShortcutItem) {
        try {
            // The stored row is found by package name, className and serial, the same key that
            // updateShortcut uses.
            val id = shortcutTable.findIdFor(removeShortcut.packageName, removeShortcut.className, removeShortcut.serial)
            if (id != null) {
                shortcutTable.delete(id)

                val dataBase = component.dataBase
                // Feed entries use the same kind value 2 that goes into ItemInfoId below.
                dataBase.feedDao().removeItem(id, 2)
                component.dataBase.feedDao().removeItem(id, 2)

                if (removeShortcut.isSystemApp) {
                    dataBase.usageDao().setFlags(id, 2, 1)
                    notifier.remove(ItemInfoId(id, 2))
                }
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    private fun updateShortcut(oldShortcutInfo: ShortcutItem, newShortcutInfo: ShortcutItem) {
        try {
            val oldShortcutEntity = shortcutTable.findOne(oldShortcutInfo.packageName, oldShortcutInfo.className, oldShortcutInfo.serial)
            if (oldShortcutEntity == null) {
                // With no stored row there is nothing to update, so the error is reported and no
                // event is queued.
                throw RuntimeException("oldShortcutEntity is null")
            }

            val newShortcutEntity = ShortcutEntityFactory.createItem(component, idPool, newShortcutInfo, false)
            // The new entity is built from scratch and then combined with the stored one through
            // copyFields before it replaces the row.
            ShortcutEntityFactory.copyFields(oldShortcutEntity, newShortcutEntity)
            shortcutTable.update(newShortcutEntity)

            // SystemApp
            if (newShortcutInfo.isSystemApp) {
                // The events follow the system-app flag. If it stays set, a change is queued when
                // the shortcut manager knows the id. If it becomes set, a create is queued. If it
                // is cleared, a remove is queued. If it is never set, nothing is queued.
                if (oldShortcutInfo.isSystemApp) {
                    val createEvent = component.shortcutManager.findShortcutById(newShortcutEntity.id)
                    if (createEvent != null) {
                        // Tells the batch whether the launch intents differ from the stored
                        // entity's.
                        val intentChanged = newShortcutEntity.launchIntents != oldShortcutEntity.launchIntents
                        notifier.add(ItemChangeBatch.ShortcutChange(createEvent, newShortcutEntity), intentChanged)
                    }
                } else {
                    notifier.add(ShortcutCreateEvent(component, newShortcutEntity))
                }
            } else {
                if (oldShortcutInfo.isSystemApp) {
                    notifier.remove(ItemInfoId(newShortcutEntity.id, 2))
                }
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * Matches stored shortcuts against the current ones for one package. A current item with the
     * same shortcut id (className) as a stored item is treated as the same shortcut. It is updated only if its
     * install time or system-app flag changed, or if forceUpdate is set. Stored items with no
     * match are removed, and current items left unmatched are added.
     */
    private fun reconcileShortcuts(oldShortcuts: List<ShortcutItem>, actualShortcuts: MutableList<ShortcutItem>) {

        for (oldShortcutItem in oldShortcuts) {
            var removeIndex = -1
            // Removing matched shortcuts so that they are not added again below
            for (indexedItem in actualShortcuts.withIndex()) {
                val newShortcutItem = indexedItem.value
                if (oldShortcutItem.className == newShortcutItem.className) {
                    if (oldShortcutItem.installTime != newShortcutItem.installTime ||
                            oldShortcutItem.isSystemApp != newShortcutItem.isSystemApp ||
                            forceUpdate) {
                        // Updating shortcut
                        updateShortcut(oldShortcutItem, newShortcutItem)
                    }
                    // If several current items share the id, only the last index is kept. Each
                    // of those items still gets an update call against this stored item.
                    removeIndex = indexedItem.index
                }
            }

            // Example: stored [a, b] and current [b, c]. Here a has no match and is removed, b is
            // matched (and updated only if it changed) and dropped from the current list, and c is
            // left over and added.
            if (removeIndex >= 0) {
                actualShortcuts.removeAt(removeIndex)
            } else {
                // Removing shortcut
                removeShortcut(oldShortcutItem)
            }
        }

        // Adding shortcuts
        if (actualShortcuts.isNotEmpty()) {
            for (newShortcutItem in actualShortcuts) {
                addShortcut(newShortcutItem)
            }
        }
    }

    suspend fun doInBackground() {
        // Throws IllegalStateException when the same instance is run again.
        check(!isRunning)

        isRunning = true
        withContext(Dispatchers.IO) {
            for (packageStamp in packages) {
                // The package stamp's user serial is used for both the user lookup and the query.
                val user = packageStamp.userSerial
                val userHandle: UserHandle? = component.users.userOf(user)

                val oldShortcuts: List<ShortcutItem>;
                try {
                    oldShortcuts = shortcutTable
                        .getByPackage(packageStamp.packageName, user)
                        .map { ShortcutItemData(it.id, it.packageName, it.timeStamp, it.shortcutId, it.user, it.flags) }
                } catch (ex: Exception) {
                    ex.logError()
                    // If the stored rows cannot be read, the package is skipped, so nothing for it
                    // is added or removed.
                    continue;
                }
                val actualShortcuts =
                    if (userHandle != null) ArrayList(repository.getShortcuts(packageStamp.packageName, userHandle)) else ArrayList<ShortcutItem>(0)
                reconcileShortcuts(oldShortcuts, actualShortcuts)
            }
        }
        // Runs after the IO block returns, so all queued events for all packages go out together.
        notifier.dispatch()
    }
}
