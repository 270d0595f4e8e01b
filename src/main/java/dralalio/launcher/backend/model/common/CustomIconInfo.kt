package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * One custom icon choice as sent to the icon server: the item's label and package, the chosen
 * icon's path, the app's label and the item's slot.
 */
@Serializable
data class CustomIconInfo(
    val label: String,
    val pkgName: String,
    val iconPath: String,
    val appLabel: String,
    val slot: Int,
)
