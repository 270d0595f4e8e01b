package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.savesystem.LauncherAppsCallback

/**
 * An app shortcut as LauncherApps reports it. className is the shortcut's id within its package,
 * and a pinned shortcut counts as shown (isSystemApp), as for the stored rows.
 */
class ShortcutInfoWrapper(
    core: SaveSystemComponent,
    private val callback: LauncherAppsCallback,
    val shortcutInfo: ShortcutInfo,
) : ShortcutItem {
    override val packageName: String = shortcutInfo.`package`
    override val installTime: Long = shortcutInfo.lastChangedTimestamp
    /**
     * The shortcut id fills the class name, so a shortcut is told apart by package, id and user
     * serial.
     */
    override val className: String = shortcutInfo.id
    override val serial: Long = core.users.serialOf(shortcutInfo.userHandle)
    /**
     * A shortcut with no activity gets an empty class name under its own package.
     */
    override val component: ComponentName = shortcutInfo.activity ?: ComponentName(packageName, "")
    override val title: CharSequence = shortcutInfo.shortLabel ?: ""
    override val rank: Int = shortcutInfo.rank
    /**
     * Falls back to the short label, which may itself be empty.
     */
    override val description: CharSequence = shortcutInfo.longLabel ?: title
    /**
     * A shortcut that is only pinned, neither dynamic nor declared in the manifest, counts as not
     * visible.
     */
    override val isVisible: Boolean = shortcutInfo.isDynamic || shortcutInfo.isDeclaredInManifest
    override val categories: Set<String> = shortcutInfo.categories.orEmpty()
    override val isLocked: Boolean = !shortcutInfo.isEnabled
    override val summary: CharSequence = shortcutInfo.disabledMessage ?: ""
    override val intents: Array<Intent> = shortcutInfo.intents ?: emptyArray()
    /**
     * Here isSystemApp only mirrors isPinned.
     */
    override val isSystemApp: Boolean = shortcutInfo.isPinned

    override fun isPinned(): Boolean = shortcutInfo.isPinned

    /** The shortcut's icon at the given density, or an empty drawable when the system has none. */
    override fun getIcon(size: Int): Drawable = callback.getShortcutIcon(shortcutInfo, size) ?: ColorDrawable(0)

    override fun isEnabled(): Boolean = shortcutInfo.isEnabled
}
