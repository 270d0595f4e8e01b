package app.launcher

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.graphics.ColorUtils
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.SdkLevels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the system wallpaper's main colour off the main thread and hands the result back on the
 * main thread. With allowOptimization, a wallpaper whose id was already read is skipped.
 */
class WallpaperApplier(
    host: AppComponent,
    private val wallpaperManager: WallpaperManager,
    allowOptimization: Boolean,
    onResult: (Result) -> Unit
) {
    class Result(val wallpaperId: Int, val wallpaper: Wallpaper, val isDarkBackground: Boolean, val isDarkText: Boolean)

    init {
        host.launch {
            val result = withContext(Dispatchers.IO) {
                // Wallpaper ids exist from API 24; below that -1 means no id, so nothing is ever
                // skipped.
                val id = if (SdkLevels.hasApi24) wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else -1
                // A match with the stored id gives a null result, so onResult is not called.
                if (allowOptimization && id != -1 && id == host.preferences.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)) null
                else {
                    // No readable colour falls back to the black default.
                    val wallpaper = readPrimaryColor()?.let { Wallpaper(it) } ?: Wallpaper.defaultFor(host.context)
                    // Luminance runs from 0 to 1: white (1.0) is light, with dark text; black
                    // (0.0) is a dark background.
                    val light = ColorUtils.calculateLuminance(wallpaper.primaryColor) > 0.5
                    Result(id, wallpaper, isDarkBackground = !light, isDarkText = light)
                }
            }
            // Runs after withContext returns, back on the host's own dispatcher.
            result?.let(onResult)
        }
    }

    private fun readPrimaryColor(): Int? {
        if (SdkLevels.hasApi27) {
            // getWallpaperColors may return null, which gives null here.
            return wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)?.primaryColor?.toArgb()
        }
        // Below API 27 the colour is the wallpaper drawn down to a single pixel.
        val drawable = try {
            wallpaperManager.drawable
        } catch (e: SecurityException) {
            // Reading the drawable can throw SecurityException; that counts as no colour.
            null
        } ?: return null
        val pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Drawing into 1x1 bounds scales the whole wallpaper into the one pixel.
        drawable.setBounds(0, 0, 1, 1)
        drawable.draw(Canvas(pixel))
        return pixel.getPixel(0, 0)
    }
}
