package app.launcher

/**
 * A Result built with no arguments holds no icon, so the icon gets loaded.
 */
object IconFallback {
    /** An icon already at hand (encoded bitmap and its colour); with none, the icon is loaded. */
    class Result(val icon: ByteArray? = null, val iconKey: Int = 0)
}
