/*
 * Builds and updates the launcher's per-app records (IconCallback) from LauncherActivityInfo.
 * createEntity fills ids, dates, label, icon and a flags bitmask. mergeEntity rebuilds a record
 * but keeps the user's favourite bit, custom label and custom icon from the stored one. The other
 * public methods each change one part of an existing record. Every timestamp a factory writes is
 * the single startTime taken when it was built.
 */
package dralalio.launcher.savesystem

import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import app.launcher.IconCallback
import app.launcher.IconFallback
import app.launcher.LabelProcessor
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconItem
import dralalio.launcher.util.AppInfoUtils
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.LazyHelper

/**
 * filters feeds SesameIdRegistry, and sinceTime is the threshold that updateLastSeen checks.
 */
class AppEntityFactory(
        private val launcherContext: AppComponent,
        private val filters: List<ComponentUserKey> = emptyList(),
        private val sinceTime: Long = -1,
        private val labelProcessor: LabelProcessor = LabelProcessor(launcherContext))
{
    private val packageManager = launcherContext.context.packageManager
    private val iconLoader = launcherContext.iconManager.iconPack

    /**
     * Called only for its side effect on the icon pack; the returned renderer is discarded, and
     * nothing happens without an icon pack.
     */
    init {
        iconLoader?.getRenderer(launcherContext.iconManager)
    }

    private val useRoundIcons = launcherContext.iconManager.useRoundIcons
    private val users = launcherContext.users
    /**
     * Captured once, so loaded, addedToDbDate, lastSeen and lastUpdate all get the same value from
     * one factory.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * Both helpers are built on first use, which happens only in createEntity with resolveIds
     * true.
     */
    private val userIdResolver by LazyHelper.lazy { UserIdResolver(launcherContext.context, packageManager) }
    private val sesameIdRegistry by LazyHelper.lazy { SesameIdRegistry(filters) }

    private fun isOnExternalStorage(info: ApplicationInfo): Boolean {
        return info.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == ApplicationInfo.FLAG_EXTERNAL_STORAGE
    }

    private fun loadIcon(info: LauncherActivityInfo, entity: IconCallback): Boolean {
        // A user-chosen icon counts as loaded. Otherwise a fresh IconFallback.Result is tried, and
        // if its icon is null, loadCustomIcon runs with no item, which also clears FLAG_ICON_SET.
        if (entity.flags and FLAG_ICON_SET == FLAG_ICON_SET) return true
        val fallback = IconFallback.Result()
        val icon = fallback.icon
        return if (icon != null) {
            entity.icon = icon
            entity.iconColor = fallback.iconKey
            true
        } else {
            loadCustomIcon(info, entity, null)
        }
    }

    private fun applyLabel(info: LauncherActivityInfo, entity: IconCallback): Boolean {
        // Returns false, which createEntity treats as failure, when the user has set a label. A
        // null system label becomes an empty string.
        if (entity.flags and FLAG_LABEL_SET != FLAG_LABEL_SET) {
            val label = info.label?.toString() ?: ""
            val sortName = labelProcessor.process(label)
            entity.label = label
            entity.sortName = sortName
            return true
        }
        return false
    }

    private fun isSystemApp(info: ApplicationInfo): Boolean {
        return info.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM
    }

    private fun applyFlags(info: LauncherActivityInfo, entity: IconCallback) {
        // Example: a system app on external storage in the main profile, with old flags 0x140,
        // ends with 0x8 or 0x2 or 0x140 = 0x14A.
        val app = info.applicationInfo
        // This recomputes the system bits from scratch. The MASK_CUSTOMIZATIONS bits (0x20 label,
        // 0x40 icon) and the favourite (0x100), hidden (0x200) and locked (0x400) bits survive.
        entity.flags = 0 or
                (if (isSystemApp(app)) FLAG_SYSTEM else 0) or
                (if (!isOnExternalStorage(app)) 0 else FLAG_EXTERNAL_STORAGE) or
                (if (!AppInfoUtils.isPrivileged(app)) 0 else FLAG_PRIVILEGED) or
                (if (users.isMainProfile(info.user)) 0 else FLAG_WORK) or
                (entity.flags and (MASK_CUSTOMIZATIONS or FLAG_FAVORITE or FLAG_HIDDEN or FLAG_LOCKED))
    }

    private fun updateLastSeen(entity: IconCallback) {
        // With the default sinceTime of -1, any non-negative lastUpdate is restamped. A value
        // below sinceTime is kept.
        if (entity.lastUpdate >= sinceTime)
        {
            entity.lastUpdate = startTime
        }
    }

    /**
     * Label, icon and flags are applied in that order, so applyFlags keeps whatever label and icon
     * bits the first two steps left. Throws EntityException if either step fails.
     */
    fun createEntity(info: LauncherActivityInfo, id: Int, resolveIds: Boolean): IconCallback {
        // general info
        val appInfo = info.applicationInfo
        val component = info.componentName
        val key = ComponentUserKey(info)
        val userSerial = launcherContext.users.serialOf(info.user)
        // sesame id
        val isSystem = isSystemApp(appInfo)
        // Without resolveIds, both ids are zero and the lazy helpers stay unbuilt.
        val (profileId, sesameId) = if (resolveIds)
        {
            val pid = userIdResolver.resolveUserId(appInfo)
            val sesame = sesameIdRegistry.sesameId(key, pid, isSystem)
            Pair(pid, sesame)
        }
        else
        {
            Pair(0L, 0)
        }
        // The sesame id goes into categories and the profile id into versionCode.
        val entity = IconCallback(
                id = id,
                packageName = component.packageName,
                className = component.className,
                user = userSerial,
                installDate = info.firstInstallTime,
                lastUpdatedDate = LazyHelper.getLastUpdateTime(packageManager, component.packageName),
                addedToDbDate = startTime,
                categories = sesameId,
                versionCode = profileId)
        entity.loaded = startTime
        if (!applyLabel(info, entity)) throw EntityException("no label")
        if (!loadIcon(info, entity)) throw EntityException("no icon")
        applyFlags(info, entity)
        return entity
    }

    /**
     * Hidden and favourite changes stamp lastSeen and lastUpdate. setLocked stamps only
     * lastUpdate.
     */
    fun setHidden(entity: IconCallback, hidden: Boolean) {
        entity.flags = if (hidden) (entity.flags or FLAG_HIDDEN) else (entity.flags and FLAG_HIDDEN.inv())
        entity.lastSeen = startTime
        entity.lastUpdate = startTime
    }

    fun mergeEntity(
            info: LauncherActivityInfo,
            old: IconCallback?,
            updateRemote: Boolean): IconCallback {
        // Example: old flags 0x100 make dirtyFlags true, so ids are resolved even when
        // updateRemote is false.
        val dirtyFlags = old != null && old.flags and (FLAG_HIDDEN or FLAG_FAVORITE) != 0
        // Passed on as resolveIds. When it is false, the stored icon and colour replace the
        // freshly loaded ones.
        val updateStorage = (updateRemote || old == null || dirtyFlags)
        // The new entity takes its timestamps and favourite bit from old, and a user-set label or
        // icon is copied back over the freshly loaded one. The hidden bit (a removed package) and
        // the locked bit (quiet mode) of old are not carried over.
        return createEntity(info, 0, updateStorage).also { entity ->
            old?.let {
                entity.lastUpdatedDate = it.lastUpdatedDate
                entity.addedToDbDate = it.addedToDbDate
                entity.loaded = it.loaded
                entity.flags = entity.flags or (it.flags and FLAG_FAVORITE)
                if (!updateStorage) {
                    entity.iconColor = it.iconColor
                    entity.icon = it.icon
                }
                // lastSeen is carried over only for favourites.
                if (it.flags and FLAG_FAVORITE == FLAG_FAVORITE) {
                    entity.lastSeen = it.lastSeen
                }
                if (it.flags and FLAG_LABEL_SET == FLAG_LABEL_SET) {
                    entity.flags = entity.flags or FLAG_LABEL_SET
                    entity.label = it.label
                    entity.sortName = it.sortName
                }
                if (it.flags and FLAG_ICON_SET == FLAG_ICON_SET) {
                    entity.flags = entity.flags or FLAG_ICON_SET
                    entity.icon = it.icon
                }
            }
        }
    }

    /**
     * Recomputes only the system-derived bits, leaving label and icon alone.
     */
    fun refreshEntity(info: LauncherActivityInfo, entity: IconCallback) {
        applyFlags(info, entity)
        updateLastSeen(entity)
    }

    fun setLocked(entity: IconCallback, locked: Boolean) {
        entity.flags = if (locked) (entity.flags or FLAG_LOCKED) else (entity.flags and FLAG_LOCKED.inv())
        entity.lastUpdate = startTime
    }

    fun setFavorite(entity: IconCallback, favorite: Boolean) {
        entity.flags = if (favorite) (entity.flags or FLAG_FAVORITE) else (entity.flags and FLAG_FAVORITE.inv())
        entity.lastSeen = startTime
        entity.lastUpdate = startTime
    }

    /**
     * With a user icon set, loadIcon returns true without loading, so lastUpdate can still be
     * restamped.
     */
    fun updateIconState(info: LauncherActivityInfo, entity: IconCallback) {
        if (loadIcon(info, entity)) updateLastSeen(entity)
    }

    fun loadCustomIcon(info: LauncherActivityInfo, entity: IconCallback, iconItem: IconItem?): Boolean {
        // The icon bit follows iconItem before loading and keeps that value even if loading fails.
        entity.flags = if (iconItem != null) (entity.flags or FLAG_ICON_SET) else (entity.flags and FLAG_ICON_SET.inv())
        // Succeeds only when the icon manager returns a result with non-null bytes. Otherwise icon
        // and iconColor are unchanged.
        launcherContext.iconManager.loadIcon(info, entity, iconLoader, iconItem, useRoundIcons)?.let { result ->
            result.bytes?.let {
                entity.icon = it
                entity.iconColor = result.iconKey
                return true
            }
        }
        return false
    }

    fun setLabel(info: LauncherActivityInfo, entity: IconCallback, sequence: CharSequence?) {
        // Null drops the user label and falls back to the activity's label. Any other value
        // becomes the user label, sorted via labelProcessor.
        if (sequence == null)
        {
            entity.flags = entity.flags and FLAG_LABEL_SET.inv()
            applyLabel(info, entity)
        }
        else
        {
            entity.flags = entity.flags or FLAG_LABEL_SET
            entity.label = sequence.toString()
            entity.sortName = labelProcessor.process(sequence)
        }
    }

    fun refreshLabel(info: LauncherActivityInfo, entity: IconCallback) {
        applyLabel(info, entity)
        updateLastSeen(entity)
    }

    companion object {
        /**
         * Bits of IconCallback.flags. applyFlags derives the storage, system, privileged and work
         * bits, and the setters own favourite, hidden and locked.
         */
        private const val FLAG_EXTERNAL_STORAGE = 0x2
        private const val FLAG_SYSTEM = 0x8
        private const val FLAG_LABEL_SET = 0x20
        private const val FLAG_ICON_SET = 0x40
        // flags kept when the system-derived flags are recomputed
        private const val MASK_CUSTOMIZATIONS = 0x60
        private const val FLAG_PRIVILEGED = 0x80
        private const val FLAG_FAVORITE = 0x100
        private const val FLAG_HIDDEN = 0x200
        private const val FLAG_LOCKED = 0x400
        // Its own bit: sharing FLAG_LOCKED's (0x400) left every work app locked (unlisted) outside quiet mode.
        private const val FLAG_WORK = 0x800
    }
}
