/*
 * Posts the product's sku and app version as JSON to the backend's check-sku path, with the
 * purchase token, account id and device id as headers, and turns the HTTP status into a token,
 * null or an exception.
 */
package app.launcher

import dralalio.launcher.backend.model.common.CheckSkuRequest
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.ServerConnectionException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Asks the launcher backend for the purchase's token (JWT). Returns null when the backend refuses
 * the purchase (401, 403, 404); other failures throw.
 */
object JwtClient {
    fun fetchJwt(json: Json, client: OkHttpClient, product: Product, accountId: String, mode: JwtRequest.Mode): String? {
        val body = json.encodeToString(CheckSkuRequest.serializer(), CheckSkuRequest(product.sku, mode.appVersion))
        // A base URL ending in one or more slashes still gets a single slash before check-sku.
        val request = Request.Builder()
            .url(mode.url.trimEnd('/') + "/check-sku")
            .header("X-Purchase-Token", product.purchaseToken)
            .header("X-Order-Id", accountId)
            .header("X-Device-Id", mode.did)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                return when (response.code) {
                    // A missing or blank body counts as a connection failure, not a refusal.
                    200 -> response.body?.string()?.trim()?.takeIf { it.isNotEmpty() }
                        ?: throw ServerConnectionException(true, null, "response body null")
                    401, 403, 404 -> null
                    else -> throw HttpException(response.code)
                }
            }
        } catch (e: IOException) {
            // I/O failures, timeouts included, leave wrapped in ServerConnectionException with the
            // cause kept.
            throw ServerConnectionException(true, e)
        }
    }
}
