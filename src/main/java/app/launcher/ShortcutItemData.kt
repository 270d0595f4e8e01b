/*
 * Holds the package, class, install time, serial and flags of a shortcut item as plain values.
 * Only these fields and isSystemApp can be read; every other ShortcutItem member throws
 * UnsupportedOperationException when called.
 */
package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutItemData(
    id: Int,
    override val packageName: String,
    override val installTime: Long,
    override val className: String,
    override val serial: Long,
    private val flags: Int
) : ShortcutItem{
    override fun isPinned(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getIcon(size: Int): Drawable {
        throw UnsupportedOperationException()
    }

    override fun isEnabled(): Boolean {
        throw UnsupportedOperationException()
    }

    override val component: ComponentName
        get() = throw UnsupportedOperationException()
    override val title: CharSequence
        get() = throw UnsupportedOperationException()
    override val rank: Int
        get() = throw UnsupportedOperationException()
    override val description: CharSequence
        get() = throw UnsupportedOperationException()
    override val isVisible: Boolean
        get() = throw UnsupportedOperationException()
    override val categories: Set<String>
        get() = throw UnsupportedOperationException()
    override val isLocked: Boolean
        get() = throw UnsupportedOperationException()
    override val summary: CharSequence
        get() = throw UnsupportedOperationException()
    override val intents: Array<Intent>
        get() = throw UnsupportedOperationException()
    /**
     * True when the bit with value 2 is set in flags, whatever the other bits: flags 3 gives 3 and
     * 2 = 2, so true; flags 1 gives 0, so false.
     */
    override val isSystemApp: Boolean
        get() = (flags and 2) == 2
}
