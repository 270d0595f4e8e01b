package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * The current wallpaper as the launcher's colours see it: its main colour.
 */
data class Wallpaper(val primaryColor: Int) {

    /**
     * Only writes to the editor; the caller applies or commits it.
     */
    fun save(editor: SharedPreferences.Editor) {
        editor.putInt(KEY_PRIMARY_COLOR, primaryColor)
    }

    companion object {
        private const val KEY_PRIMARY_COLOR = "dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR"

        /**
         * Null when nothing was saved; the BLACK default is never read because the key is checked
         * first.
         */
        fun load(prefs: SharedPreferences): Wallpaper? =
            if (prefs.contains(KEY_PRIMARY_COLOR)) Wallpaper(prefs.getInt(KEY_PRIMARY_COLOR, Color.BLACK)) else null

        /** Before any wallpaper was read: the dark backdrop the home theme starts from. */
        fun defaultFor(context: Context): Wallpaper = Wallpaper(Color.BLACK)
    }
}
