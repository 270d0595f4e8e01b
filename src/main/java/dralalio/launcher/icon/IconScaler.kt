package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * Works out how much an icon must grow so that its visible (non-transparent) part fills a square
 * of the given size; icons drawn with transparent padding get a scale above 1.
 */
class IconScaler private constructor(private val size: Int) {
    /**
     * One bitmap per size, reused by every call; Synchronized on scale keeps calls from sharing it
     * at once.
     */
    private val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    private val row = IntArray(size)

    @Synchronized
    fun scale(drawable: Drawable): Float {
        // Clears the previous icon, whose pixels would otherwise count as visible.
        bitmap.eraseColor(Color.TRANSPARENT)
        val old = drawable.copyBounds()
        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)
        // The caller's bounds are restored, so its layout is unchanged.
        drawable.bounds = old
        var left = size
        var top = size
        var right = -1
        var bottom = -1
        for (y in 0 until size) {
            bitmap.getPixels(row, 0, size, 0, y, size, 1)
            for (x in 0 until size) {
                // Only alpha above 40 of 255 counts, so near-transparent edge pixels do not widen
                // the box.
                if (Color.alpha(row[x]) > ALPHA_THRESHOLD) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    bottom = y
                }
            }
        }
        // A fully transparent icon keeps its size.
        if (right < 0) return 1f
        // The larger side is used so the box fits both ways: size 100 with visible 80x60 gives
        // 1.25; visible 50 gives 2, capped at 1.5.
        val side = Math.max(right - left + 1, bottom - top + 1)
        return Math.min(size.toFloat() / side, MAX_SCALE)
    }

    companion object {
        private const val ALPHA_THRESHOLD = 40
        private const val MAX_SCALE = 1.5f
        /**
         * One scaler per size requested; entries are never removed.
         */
        private val instances = HashMap<Int, IconScaler>()

        @Synchronized
        fun getInstance(size: Int): IconScaler = instances.getOrPut(size) { IconScaler(size) }
    }
}
