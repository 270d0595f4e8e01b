package dralalio.launcher.util

/**
 * A billing request that failed with the given response; LauncherUtil's retry helper retries
 * exactly these.
 */
class BRException(val response: Any?) : Exception("Billing request failed: $response")
