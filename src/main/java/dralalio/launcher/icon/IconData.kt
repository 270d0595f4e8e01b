package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import dralalio.launcher.icon.IconLoader.IconUtils.decodeBitmap

/** An icon stored as PNG bytes, turned back into a drawable. */
object IconData {
    /** The icon of the bytes, or null when they are not a readable image. */
    fun fromBytes(bytes: ByteArray): Drawable? = bytes.decodeBitmap()
}
