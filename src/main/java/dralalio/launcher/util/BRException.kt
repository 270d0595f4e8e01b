package dralalio.launcher.util

/**
 * A billing request that failed with the given response; LauncherUtil's retry helper retries
 * exactly these.
 */
class BRException(val response: Any?) : Exception("Billing request failed: $response") {
    /** The store could not be reached (disconnected, unavailable or timed out): worth a retry. */
    val isTransient: Boolean
        get() = (response as? com.android.billingclient.api.BillingResult)?.responseCode.let {
            // A response that is not a BillingResult gives a null code, which matches none of
            // these, so it counts as not transient.
            it == com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                it == com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                it == com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_TIMEOUT
        }
}
