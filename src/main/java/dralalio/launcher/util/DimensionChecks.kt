package dralalio.launcher.util

/** Bounds for widget sizes in pixels. */
object DimensionChecks {
    /** The value kept between min and max; when min is above max, max wins. */
    fun coerceIn(value: Int, min: Int, max: Int): Int = minOf(maxOf(value, min), max)
}
