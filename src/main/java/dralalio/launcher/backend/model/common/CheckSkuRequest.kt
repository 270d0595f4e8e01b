/*
 * Serializable payload pairing an SKU with the app version string.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class CheckSkuRequest(
	val sku: String,
    val appVersion: String,
)
