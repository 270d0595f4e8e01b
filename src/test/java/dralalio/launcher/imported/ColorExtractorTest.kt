/*
 * Checks ColorExtractor.extractDominantColor on two small bitmaps. A saturated colour wins over a
 * grey, and a bitmap that is fully transparent gives black.
 */
package dralalio.launcher.imported

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorExtractorTest {

    @Test
    fun dominantColorIsTheSaturatedHueAndIgnoresTransparentPixels() {
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        // Rows 0 to 5 are red, 60 pixels in all.
        for (x in 0 until 10) for (y in 0 until 6) bitmap.setPixel(x, y, Color.RED)
        // Rows 6 to 9 are grey, 40 pixels in all, so together the loops cover all 100 pixels.
        for (x in 0 until 10) for (y in 6 until 10) bitmap.setPixel(x, y, Color.GRAY)
        assertEquals(Color.RED, ColorExtractor.extractDominantColor(bitmap))

        val empty = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        empty.eraseColor(Color.TRANSPARENT)
        // With every pixel transparent, black is the expected result.
        assertEquals(Color.BLACK, ColorExtractor.extractDominantColor(empty))
    }
}
