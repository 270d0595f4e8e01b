package app.launcher

import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.savesystem.sql.ItemInfoId

/**
 * Brings the App rows of one package and user in step with the activities the system lists for
 * it: new activities get a row and an item, known ones are merged into their row and their item
 * takes the new state, rows whose activity is gone are deleted and their items removed.
 */
internal fun syncApps(
    component: SaveSystemComponent,
    factory: AppEntityFactory,
    idPool: IdPool,
    batch: ItemChangeBatch,
    stored: List<IconCallback>,
    activities: List<LauncherActivityInfo>,
) {
    val dao = component.dataBase.appDao
    // A working copy: each matched row is taken out, so what remains are rows with no activity.
    val left = stored.toMutableList()
    for (info in activities) {
        // Matched by class name only, since the stored rows are all of one package and user.
        val old = left.firstOrNull { it.className == info.componentName.className }
        old?.let { left.remove(it) }
        try {
            val entity = factory.mergeEntity(info, old, false)
            // An activity seen for the first time gets a new id, a new row and a new item.
            if (old == null) {
                entity.id = idPool.nextId()
                dao.insert(entity)
                batch.add(LaunchItem(component, entity))
            } else {
                entity.id = old.id
                // System state comes from the merge; only the kept bits, usage and rank carry over
                // from the old row.
                entity.flags = entity.flags or (old.flags and KEPT_FLAGS)
                entity.usage = old.usage
                entity.rank = old.rank
                dao.update(entity)
                // Only an item that has a slot gets a change.
                component.shortcutManager.getSlot(entity.id)?.let {
                    batch.add(ItemChangeBatch.LaunchChange(it, entity), true)
                }
            }
        } catch (e: EntityException) {
            // The old row has already left the list, so a failing activity keeps its row rather
            // than being deleted.
            ErrorReporter.report(e)
        }
    }
    if (left.isNotEmpty()) {
        dao.deleteByIds(left.map { it.id })
        // The deleted rows' items leave the batch too.
        left.forEach { batch.remove(ItemInfoId(it.id, 0)) }
    }
}

/**
 * The user's choice (favourite) that a refresh from the system keeps. The hidden bit (0x200) marks
 * a removed package (HideShortcutsTask): listed again by the system, the app shows again.
 */
private const val KEPT_FLAGS = 0x100
