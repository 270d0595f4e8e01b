package dralalio.launcher.util

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/**
 * Built once with the object, so every request shares this MediaType instead of parsing the string
 * again.
 */
object SystemAppConstants {
    /** Content type of the JSON bodies the launcher posts. */
    val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()
}
