package app.launcher

/**
 * Drawable names of the built-in dots pack by component. The dots pack draws every icon itself
 * as a coloured circle, so it names no pack drawables.
 */
object DotsIconNames {
    /**
     * Always empty, so a lookup for any component finds no drawable name.
     */
    fun iconNames(): Map<String, String> = emptyMap()
}
