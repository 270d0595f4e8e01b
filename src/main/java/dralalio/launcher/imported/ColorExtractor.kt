/*
 * Derives colors from images and adjusts colors to reach a contrast ratio, built on AndroidX
 * ColorUtils. extractDominantColor samples a bitmap on a grid, finds the hue with the highest
 * accumulated score, then picks a stored sample of that hue. tintForBackground lightens a color,
 * lowers its L* via findContrastColor until it contrasts with white, and then washes the result
 * toward white.
 */
package dralalio.launcher.imported

import android.graphics.Bitmap
import android.graphics.Color
import android.util.SparseArray

import androidx.core.graphics.ColorUtils

object ColorExtractor {

    /**
     * Composites white at the given alpha over the color; 0.92 gives white alpha 234, leaving
     * about 8% of the original color.
     */
    private fun blendWithAlpha(color: Int, alpha: Float): Int =
        ColorUtils.compositeColors(ColorUtils.setAlphaComponent(Color.WHITE, (255 * alpha).toInt()), color)

    fun tintForBackground(color: Int): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        // Raises HSL lightness to at least 0.5 before the contrast search against white.
        hsl[2] = Math.max(hsl[2], 0.5f)
        val tint = findContrastColor(ColorUtils.HSLToColor(hsl), Color.WHITE, true, 4.0)
        return blendWithAlpha(tint, 0.92f)
    }

    fun extractDominantColor(bitmap: Bitmap, saturationWeighted: Boolean = true, maxPops: Int = 20): Int {
        val width = bitmap.width
        val height = bitmap.height
        // Grid spacing aims for about maxPops samples; a 100x100 bitmap with 20 gives sqrt(500) =
        // 22, sampling 5 x 5 = 25 points.
        var step = Math.sqrt((width * height).toDouble() / maxPops).toInt()
        if (step < 1) step = 1
        val hsv = FloatArray(3)
        val rankings = FloatArray(360)
        var best = -Float.MAX_VALUE
        var pops = 0
        var position = -1
        val ranked = SparseArray<Float>()
        val popped = IntArray(maxPops)
        var row = 0
        while (row < height) {
            var col = 0
            while (col < width) {
                val pixel = bitmap.getPixel(col, row)
                // Pixels with alpha below 128 are skipped; the OR forces full alpha on kept
                // pixels.
                if (((pixel shr 24) and 255) >= 128) {
                    val color = -16777216 or pixel
                    Color.colorToHSV(color, hsv)
                    val pos = hsv[0].toInt()
                    if (pos in 0..359) {
                        // Only the first maxPops samples are stored for the second pass, while
                        // every sample adds to the hue rankings.
                        if (pops < maxPops) {
                            popped[pops] = color
                            pops++
                        }
                        // With saturationWeighted false the score is minus saturation, so less
                        // saturated hues rank higher.
                        val score = if (saturationWeighted) hsv[1] * hsv[2] else -hsv[1]
                        rankings[pos] += score
                        if (rankings[pos] > best) {
                            best = rankings[pos]
                            position = pos
                        }
                    }
                }
                col += step
            }
            row += step
        }
        // If no stored sample has the winning hue, or no pixel was opaque, the result stays black.
        var winner = -Float.MAX_VALUE
        var result = Color.BLACK
        var idx = 0
        while (idx < pops) {
            val color = popped[idx]
            Color.colorToHSV(color, hsv)
            if (hsv[0].toInt() == position) {
                // Groups samples of equal integer-truncated saturation and value; saturation 0.5
                // and value 0.8 give key 50 + 8000 = 8050.
                val qualityKey = (hsv[1] * 100).toInt() + (hsv[2] * 10000).toInt()
                val weight = if (saturationWeighted) hsv[1] * hsv[2] else -hsv[1]
                val recorded = ranked.get(qualityKey)
                val total = if (recorded == null) weight else recorded + weight
                ranked.put(qualityKey, total)
                if (total > winner) {
                    result = color
                    winner = total
                }
            }
            idx++
        }
        return result
    }

    fun findContrastColor(
        foreground: Int,
        background: Int,
        increaseLightness: Boolean,
        desiredRatio: Double
    ): Int {
        val backgroundLab = if (increaseLightness) foreground else background
        val referenceLab = if (increaseLightness) background else foreground
        // A foreground that already meets the ratio is returned unchanged.
        if (ColorUtils.calculateContrast(backgroundLab, referenceLab) >= desiredRatio) return foreground

        // Binary search on the L* component for a lightness that still meets the desired contrast
        val lab = DoubleArray(3)
        ColorUtils.colorToLAB(foreground, lab)
        var lower = 0.0
        // The search range for L* is from 0 to the foreground's own L*, with a and b kept fixed.
        var upper = lab[0]
        val a = lab[1]
        val b = lab[2]
        var iterations = 0
        // It stops after 15 halvings or once the range is 1e-5 wide. lower moves only to a
        // midpoint whose contrast exceeded the ratio.
        while (iterations < 15) {
            if (upper - lower <= 1.0E-5) break
            val mid = (lower + upper) / 2
            if (increaseLightness) {
                val candidate = ColorUtils.LABToColor(mid, a, b)
                if (ColorUtils.calculateContrast(candidate, referenceLab) > desiredRatio) {
                    lower = mid
                } else {
                    upper = mid
                }
            } else {
                val candidate = ColorUtils.LABToColor(mid, a, b)
                if (ColorUtils.calculateContrast(backgroundLab, candidate) > desiredRatio) {
                    lower = mid
                } else {
                    upper = mid
                }
            }
            iterations++
        }
        // Returns the highest tested L* that exceeded the ratio, or L* 0 if no midpoint did.
        return ColorUtils.LABToColor(lower, a, b)
    }
}
