/*
 * Describes a selectable icon pack; both fields are nullable, and isProOnly defaults to false.
 */
package dralalio.launcher.icon

data class IconPackInfo(val packageName: String?, val label: String?, val isProOnly: Boolean = false)
