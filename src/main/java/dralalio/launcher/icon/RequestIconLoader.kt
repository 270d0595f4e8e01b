package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import app.launcher.ShortcutEntity

/**
 * An icon pack that can also draw the icon of a shortcut row (the built-in dots pack).
 */
interface RequestIconLoader {
    /**
     * Never returns null; the pack must always draw the row.
     */
    fun loadIconForRequest(request: ShortcutEntity): Drawable
}
