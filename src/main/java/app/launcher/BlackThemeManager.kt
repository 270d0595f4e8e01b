package app.launcher

import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper
import dralalio.launcher.core.AppComponent

/**
 * From API 27 the system reports wallpaper colour changes itself: the colours are reloaded on each
 * change of the home screen wallpaper, until release.
 */
class BlackThemeManager(appComponent: AppComponent) : ColorAndWPManager(appComponent) {

    /**
     * Only changes that include the home screen (system) wallpaper reload the colours.
     * Lock-screen-only changes are ignored.
     */
    private val colorsListener = WallpaperManager.OnColorsChangedListener { _, which ->
        if (which and WallpaperManager.FLAG_SYSTEM != 0) loadWallpaperColors(true)
    }

    init {
        // Colour change callbacks are delivered on the main thread.
        wallpaperManager.addOnColorsChangedListener(colorsListener, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged() {
        super.onColorsChanged()
        wallpaperManager.removeOnColorsChangedListener(colorsListener)
    }
}
