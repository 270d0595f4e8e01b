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
    private var started = false

    /**
     * The state value taken when this task is created.
     */
    private val stateValue = SystemStateTracker.buildStateValue(launcher)

    private val iconHelper = SystemStateTracker(launcher)
    private val database = launcher.dataBase
    private val updater = ItemChangeBatch(launcher)
    private val labelNormalizer = LabelNormalizer(launcher)

    /**
     * With reinitialize false, the caller must run doInBackground itself.
     */
    init {
        if (reinitialize) {
            launcher.launch { doInBackground() }
        }
    }

    private fun reloadItemInfo() {
        val itemInfoStore = database.itemInfoStore
        val allInfos = LauncherAppsCallback.getActivityList(
            launcher.saveSystemComponent
        )
        // Keyed by component and user, so the same activity under two profiles stays as two
        // entries.
        val activityMap = HashMap<ComponentUserKey, LauncherActivityInfo>(allInfos.size)
        val itemInfos = itemInfoStore.items
        val updatedItems = SparseArray<IconCallback?>(itemInfos.size)

        val factory = AppEntityFactory(
            launcher,
            launcherContext(),
            stateValue,
            labelNormalizer
        )

        for (info in allInfos) {
            activityMap.put(ComponentUserKey(info), info)
        }

        // Leave the launcher's own entry out of the refresh
        if (reinitType == ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON) {
            activityMap.remove(
                ComponentUserKey(
                    HomeComponent.getHomeComponent(),
                    launcher.getAppScope().packageName
                )
            )
        }

        for (i in itemInfos.indices) {
            val p = itemInfos[i]

            val info = activityMap[ComponentUserKey(
                launcher,
                p
            )]

            // Stored entries with no matching launcher activity are left untouched and are not
            // passed to placed items.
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
                // Only this branch replaces the array slot; the other types change the entity in
                // place.
                ReinitType.APP_ALL_PROPERTIES -> {
                    itemInfos[i] = factory.mergeEntity(
                        info,
                        p,
                        true
                    )
                }
            }

            // Index the refreshed items by key for the lookup below
            updatedItems.put(
                p.key,
                p
            )
        }

        // Null slots among the placed items are skipped; only items whose component matches a
        // refreshed entry get a change.
        for (item in launcher.homeItems.launchItems) {
            if (item == null) continue

            val itemInfo = updatedItems[item.launchable.component]
            if (itemInfo != null) {
                updater.submit(
                    ItemChangeBatch.LaunchChange(item, itemInfo),
                    true
                )
            }
        }

        // The store receives a new array rather than the one that was changed during the loop.
        itemInfoStore.items = itemInfos.copyOf()
    }

    private fun updateLabels() {
        if (reinitType != ReinitType.ALL_LABELS) {
            return
        }

        val shortcutTable = database.shortcutTable
        val appInfos = shortcutTable.entries
        val shortcutCreateEvents =
            launcher.homeItems.allPinnedShortcuts

        // Labels are normalised for every shortcut entry; pinned shortcuts get the full entity
        // saved and a change queued, the rest only have their label updated.
        for (appInfo in appInfos) {
            val label = labelNormalizer.normalize(appInfo.label)
            val pair = shortcutCreateEvents
                .firstOrNull { it.launchable.component == appInfo.id }

            if (pair != null) {
                // A pinned shortcut whose entity can no longer be found is skipped without any
                // update.
                val shortcut = shortcutTable.findEntity(appInfo.id)
                if (shortcut == null) {
                    continue
                }

                shortcut.label = label
                updater.submit(
                    ItemChangeBatch.ShortcutChange(
                        pair,
                        shortcut
                    ),
                    true
                )

                shortcutTable.update(shortcut)
            } else {
                shortcutTable.updateLabel(
                    appInfo.id,
                    label
                )
            }
        }
    }

    private fun removeStaleEntries() {
        if (reinitType != ReinitType.ALL_LABELS) {
            return
        }

        val widgetStore = database.widgetSizeStore

        // Every widget source is relabelled, reported to a matching resizer and then removed from
        // the store, so the store has no sources left after this pass.
        for (widgetEntity in widgetStore.sources) {
            val label = widgetEntity.name
            widgetEntity.label = labelNormalizer.normalize(
                label
            )

            val widgetResizer =
                launcher.homeItems.widgetResizers
                    .firstOrNull { it.launchable.component == widgetEntity.widgetId }
            if (widgetResizer != null) {
                // Unlike app and shortcut changes, widget changes are submitted with the flag set
                // to false.
                updater.submit(
                    ItemChangeBatch.WidgetChange(
                        widgetResizer,
                        widgetEntity
                    ),
                    false
                )
            }

            widgetStore.remove(widgetEntity)
        }
    }

    suspend fun doInBackground() {
        // Runs at most once per instance; a second call fails the check, including when the
        // constructor has already launched it.
        check(!started)
        started = true
        val message =
            "doInBackground: reinitializationType=" + reinitType + ")"
        SystemStateTracker.ensureFresh(launcher)

        // Database reads and writes run on the IO dispatcher; only the batched item changes are
        // flushed after returning to the caller's context.
        withContext(Dispatchers.IO) {
            reloadItemInfo()
            updateLabels()
            removeStaleEntries()
        }

        // Changes are queued during the three passes and applied together here, so placed items
        // see one consistent update.
        updater.flush()

        // The state value is saved only after a full label refresh.
        if (reinitType == ReinitType.ALL_LABELS) {
            iconHelper.saveStateValue()
        }
    }

    enum class ReinitType {
        ALL_LABELS,
        APP_ICONS,
        APP_ICONS_WITHOUT_LAUNCHER_ICON,
        APP_FLAGS,
        APP_ALL_PROPERTIES
    }
}
