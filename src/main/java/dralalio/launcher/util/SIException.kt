/*
 * Exception subclass carrying a message and an optional underlying cause.
 */
package dralalio.launcher.util

class SIException(message: String, cause: Throwable? = null) : Exception(message, cause)
