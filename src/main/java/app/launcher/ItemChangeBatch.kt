package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.sql.ItemInfoId

/**
 * Item changes gathered off the main thread (created items, removed ids, rows whose new state the
 * placed items take) and handed on together by dispatch, on the main thread: the save system's
 * item store takes them, and its listeners get one diff.
 */
class ItemChangeBatch(private val component: SaveSystemComponent) {
    private val created = ArrayList<ItemInfo>()
    private val removed = ArrayList<ItemInfoId>()
    private val changes = ArrayList<Change>()
    /**
     * Once any change asks for a resort, it stays set for the rest of the batch.
     */
    private var resort = false

    /** A new item: an app (LaunchItem) or a shortcut (ShortcutCreateEvent). */
    fun add(item: ItemInfo) {
        created.add(item)
    }

    /** A placed item takes a row's new state; cut says the lists must be sorted again. */
    fun add(change: Change, cut: Boolean) {
        changes.add(change)
        resort = resort || cut
    }

    fun remove(id: ItemInfoId) {
        removed.add(id)
    }

    fun dispatch() {
        val store = component.shortcutManager
        // Removed items are looked up before they leave the store. Ids the store no longer holds
        // drop out of the diff.
        val gone = removed.mapNotNull { store.getShortcut(it) }
        store.removeShortcuts(removed)
        created.forEach { store.putShortcut(it) }
        changes.forEach { it.apply() }
        // Changes made without cut leave the cache as it is.
        if (created.isNotEmpty() || removed.isNotEmpty() || resort) {
            store.invalidateCache()
        }
        // The diff goes out last, once the store and the placed items hold their new state.
        store.dispatchDiff(created, gone, changes.map { it.item })
    }

    /** One placed item and the row whose state it takes. */
    abstract class Change(val item: ItemInfo) {
        /**
         * Runs on dispatch, after created and removed items are already in the store.
         */
        abstract fun apply()
    }

    class LaunchChange(private val launchItem: LaunchItem, private val entity: IconCallback) : Change(launchItem) {
        override fun apply() = launchItem.update(entity)
    }

    class ShortcutChange(private val event: ShortcutCreateEvent, private val entity: ShortcutEntity) : Change(event) {
        override fun apply() = event.update(entity)
    }

    class WidgetChange(private val resizer: WidgetResizer, private val entity: WidgetSizeSource) : Change(resizer) {
        override fun apply() = resizer.bindWidgetInfo(entity)
    }
}
