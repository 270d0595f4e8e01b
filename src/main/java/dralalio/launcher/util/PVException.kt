/*
 * Exception holding a numeric code and a type, whose message reads like "Error code 3: timeout"
 * built from the cause; codes 2, 3, 4, 7, 9 and 10 count as retryable.
 */
package dralalio.launcher.util

import app.launcher.Product as ErrorType

class PVException(val errorCode: Int, val errorType: ErrorType, cause: Throwable?) : Exception(
    run {
        val message = cause?.message?.let { ": $it" } ?: "No message attached."
        "Error code $errorCode" + message
    },
    cause
) {
    val isRetryable: Boolean = errorCode in arrayOf(2, 3, 4, 7, 9, 10)
    val isNoError: Boolean get() = errorCode == 0
}
