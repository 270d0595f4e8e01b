package app.launcher

import android.graphics.drawable.Drawable

/**
 * An entry the launcher can show and open: an app, a shortcut or a widget.
 */
interface LauncherItem {
    val isShortcut: Boolean

    /**
     * Builds the preview drawable of the entry.
     */
    fun preparePreview(): Drawable

    fun canConfig(): Boolean

    /**
     * Callers must handle null, which means the entry has no icon.
     */
    fun getIcon(): Drawable?

    fun getLabel(): String
}
