/*
 * Open exception with a retryable flag; its default message embeds the cause's message when there
 * is one.
 */
package dralalio.launcher.util

open class ServerConnectionException(
        val retryable: Boolean,
        cause: Throwable? = null,
        message: String = "Server connection exception: ${cause?.message ?: "no cause message"}"
) : Exception(message, cause)
