/*
 * Sealed base for icon entries; each subtype supplies a display name.
 */
package dralalio.launcher.icon

sealed class IconItem {
    abstract val name: String
}
