/*
 * Opens the current artwork through a fixed content URI and decodes it into a Bitmap. It refuses
 * to run on the main thread, because reading and decoding the stream block.
 */
package app.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import java.io.FileNotFoundException

object MuzeiArtworkLoader {
    private val ARTWORK_URI = Uri.parse("content://com.google.android.apps.muzei/artwork")

    /**
     * Decodes the current Muzei artwork. Must not be called on the main thread.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getCurrentArtworkBitmap(context: Context): Bitmap? {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("getCurrentArtworkBitmap cannot be called on the main thread")
        }
        // Yields null if no stream opens or decoding fails; use closes the stream in both cases.
        return context.contentResolver.openInputStream(ARTWORK_URI)?.use { BitmapFactory.decodeStream(it) }
    }
}
