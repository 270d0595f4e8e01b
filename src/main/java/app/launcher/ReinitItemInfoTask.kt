/*
 * Refreshes the stored app entities against the system's current launcher activities and, for
 * label refreshes, also re-normalizes the stored shortcut and widget labels. Unless built with
 * reinitialize set to false, construction starts doInBackground in the launcher's coroutine scope.
 * That method runs the three refresh steps in order on the IO dispatcher, and each step queues its
 * changes in one shared ItemChangeBatch. The batch is dispatched only after the IO work returns,
 * and an instance may run its work just once.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import android.util.SparseArray
import dralalio.launcher.core.ImportComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.HomeComponent
import dralalio.launcher.util.SystemStateTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Refreshes stored item information (labels, icons, flags) from the system's
 * launcher activities and passes the changes on to the placed items.
 */
class ReinitItemInfoTask(
    private val launcher: ImportComponent,
    private val reinitType: ReinitType,
    reinitialize: Boolean = true,
) {
    /**
     * Set by doInBackground; a second call fails the check there with an IllegalStateException.
     */
    private var started = false

    /**
     * The state value taken when this task is created.
     */
    private val stateValue = SystemStateTracker.getLastUpdateTime(launcher)

    private val stateTracker = SystemStateTracker(launcher)
    private val database = launcher.dataBase
    /**
     * Shared by all three refresh steps, which queue changes here; nothing is sent until
     * doInBackground calls dispatch after the IO block.
     */
    private val updater = ItemChangeBatch(launcher)
    private val labelNormalizer = LabelProcessor(launcher)

    /**
     * Runs after the property initializers above, so the launched work sees them set; with
     * reinitialize false the caller must start doInBackground itself.
     */
    init {
        if (reinitialize) {
            launcher.launch { doInBackground() }
        }
    }

    private fun reloadItemInfo() {
        val itemInfoStore = database.appDao
        val allInfos = launcher.launcherAppsCallback.getAllActivityList(
        )
        val activityMap = HashMap<ComponentUserKey, LauncherActivityInfo>(allInfos.size)
        val itemInfos = itemInfoStore.getAll()
        val updatedItems = SparseArray<IconCallback?>(itemInfos.size)

        val factory = AppEntityFactory(
            launcher,
            emptyList(),
            stateValue,
            labelNormalizer
        )

        // If two activities give an equal key, the later one replaces the earlier in the map.
        for (info in allInfos) {
            activityMap.put(ComponentUserKey(info), info)
        }

        // Leave the launcher's own entry out of the refresh
        if (reinitType == ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON) {
            activityMap.remove(
                ComponentUserKey(
                    HomeComponent.homeComponent,
                    launcher.users.currentUser
                )
            )
        }

        // Indexed loop because the APP_ALL_PROPERTIES branch writes back into itemInfos[i]. Stored
        // rows with no matching activity are left unchanged but are still written back by
        // replaceAll below.
        for (i in itemInfos.indices) {
            val p = itemInfos[i]

            val info = activityMap[ComponentUserKey(
                launcher,
                p
            )]

            if (info == null) {
                continue
            }

            when (reinitType) {
                ReinitType.ALL_LABELS -> {
                    factory.refreshLabel(
                        info,
                        p
                    )
                }
                ReinitType.APP_ICONS, ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON -> {
                    factory.updateIconState(
                        info,
                        p
                    )
                }
                ReinitType.APP_FLAGS -> {
                    factory.refreshEntity(
                        info,
                        p
                    )
                }
                // Only this branch replaces the array slot, with the merged entity under the stored
                // row's id, usage and rank; the other types change the entity in place.
                ReinitType.APP_ALL_PROPERTIES -> {
                    itemInfos[i] = factory.mergeEntity(
                        info,
                        p,
                        true
                    ).also { it.id = p.id; it.usage = p.usage; it.rank = p.rank }
                }
            }

            // Index the refreshed items by key for the lookup below
            updatedItems.put(
                p.id,
                itemInfos[i]
            )
        }

        // Empty slots are skipped, and a slot gets a change only if its record id matches a
        // refreshed entity. For APP_ALL_PROPERTIES that entity is the merged one, which carries
        // the stored id.
        for (item in launcher.shortcutManager.getAllSlots()) {
            if (item == null) continue

            val itemInfo = updatedItems[item.record.id]
            if (itemInfo != null) {
                updater.add(
                    ItemChangeBatch.LaunchChange(item, itemInfo),
                    true
                )
            }
        }

        // Saves every row read above, both refreshed and untouched.
        itemInfoStore.replaceAll(itemInfos.toList())
    }

    /**
     * Works only for ALL_LABELS. A slot label whose slot has a live shortcut gets its row updated
     * and a change queued; otherwise only the stored label column is set.
     */
    private fun updateLabels() {
        if (reinitType != ReinitType.ALL_LABELS) {
            return
        }

        val shortcutTable = database.shortcutTable()
        val appInfos = shortcutTable.getSlotLabels()
        val shortcutCreateEvents =
            launcher.shortcutManager.getAllShortcuts()

        for (appInfo in appInfos) {
            val label = labelNormalizer.process(appInfo.label)
            // Linear search of the live shortcuts for each label row, so the cost grows with their
            // product.
            val pair = shortcutCreateEvents
                .firstOrNull { it.record.id == appInfo.slotId }

            if (pair != null) {
                val shortcut = shortcutTable.findId(appInfo.slotId)
                // A live shortcut without a stored row is skipped, and no label is written for it.
                if (shortcut == null) {
                    continue
                }

                shortcut.normalizedLabel = label
                updater.add(
                    ItemChangeBatch.ShortcutChange(
                        pair,
                        shortcut
                    ),
                    true
                )

                shortcutTable.update(shortcut)
            } else {
                shortcutTable.setLabel(
                    appInfo.slotId,
                    label
                )
            }
        }
    }

    private fun updateWidgetLabels() {
        if (reinitType != ReinitType.ALL_LABELS) {
            return
        }

        val widgetStore = database.widgetDao()

        // Every widget source is relabelled, reported to a matching resizer and saved back to the
        // store.
        for (widgetEntity in widgetStore.getAll()) {
            val label = widgetEntity.title
            widgetEntity.normalizedLabel = labelNormalizer.process(
                label
            )

            // Takes the first entry with an equal widgetId; the widget is saved below whether or
            // not one is found.
            val widgetResizer =
                launcher.shortcutManager.allEntries
                    .firstOrNull { it.widgetId == widgetEntity.widgetId }
            if (widgetResizer != null) {
                updater.add(
                    ItemChangeBatch.WidgetChange(
                        widgetResizer,
                        widgetEntity
                    ),
                    false
                )
            }

            widgetStore.update(widgetEntity)
        }
    }

    /**
     * The update time is saved before any refresh runs. The factory still uses stateValue, which
     * was read when the task was built, so it sees the earlier time.
     */
    suspend fun doInBackground() {
        check(!started)
        started = true
        SystemStateTracker.saveLastUpdateTime(launcher)

        withContext(Dispatchers.IO) {
            reloadItemInfo()
            updateLabels()
            updateWidgetLabels()
        }

        // Called after withContext returns, so queued changes are sent from the caller's context,
        // not the IO dispatcher.
        updater.dispatch()

        // The state value is saved only after a full label refresh finishes without throwing.
        if (reinitType == ReinitType.ALL_LABELS) {
            stateTracker.saveStateValue()
        }
    }

    /**
     * Chooses which entity refresh reloadItemInfo applies. ALL_LABELS also turns on the shortcut
     * and widget label passes and the final state save.
     */
    enum class ReinitType {
        ALL_LABELS,
        APP_ICONS,
        APP_ICONS_WITHOUT_LAUNCHER_ICON,
        APP_FLAGS,
        APP_ALL_PROPERTIES
    }
}
