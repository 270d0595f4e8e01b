package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * A shortcut as the save system compares and stores it: who it belongs to (package, class, user
 * serial), when it was installed, and what the system reports about it.
 */
interface ShortcutItem {
    val packageName: String
    val installTime: Long
    val className: String
    /**
     * This is the profile's user serial number, a long, not a UserHandle.
     */
    val serial: Long
    val component: ComponentName
    val title: CharSequence
    val rank: Int
    val description: CharSequence
    val isVisible: Boolean
    val categories: Set<String>
    val isLocked: Boolean
    val summary: CharSequence
    val intents: Array<Intent>
    /**
     * ShortcutInfoWrapper sets this to whether the shortcut is pinned.
     */
    val isSystemApp: Boolean

    fun isPinned(): Boolean

    fun getIcon(size: Int): Drawable

    fun isEnabled(): Boolean
}
