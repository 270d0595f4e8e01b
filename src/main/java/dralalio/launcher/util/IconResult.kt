package dralalio.launcher.util

import android.graphics.Bitmap
import dralalio.launcher.icon.IconLoader.IconUtils.toPngBytes
import dralalio.launcher.imported.ColorExtractor

/**
 * A loaded app icon: the rendered bitmap, its PNG bytes as stored in the database, and its
 * dominant colour (the key colour kept beside the icon).
 */
class IconResult(val bitmap: Bitmap) {
    /**
     * Encoded on first read only; later reads reuse the same bytes.
     */
    val bytes: ByteArray? by lazy { bitmap.toPngBytes() }
    /**
     * Computed only when asked for, then kept.
     */
    val iconKey: Int by lazy { ColorExtractor.extractDominantColor(bitmap) }

    fun toBytes(): ByteArray? = bytes
}
