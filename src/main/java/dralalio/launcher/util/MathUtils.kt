/*
 * Helpers for interpolation fractions and clamping.
 */
package dralalio.launcher.util

import kotlin.math.max
import kotlin.math.min

object MathUtils {
    /**
     * Gives value's position in start..end as a fraction: start 10, end 20, value 15 gives 0.5;
     * values outside the range give results below 0 or above 1.
     */
    fun inverseLerp(start: Long, end: Long, value: Long): Float {
        val range = end - start
        if (range == 0L) throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
        return (value - start).toFloat() / range
    }

    fun clamp(value: Float, bound1: Float, bound2: Float): Float {
        // Bounds may come in either order: clamp(5, 3, 1) gives 3.
        return min(max(value, min(bound1, bound2)), max(bound1, bound2))
    }

    fun clamp(value: Int, bound1: Int, bound2: Int): Int {
        return min(max(value, min(bound1, bound2)), max(bound1, bound2))
    }
}
