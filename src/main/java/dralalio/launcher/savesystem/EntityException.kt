/*
 * Unchecked exception thrown when a record gets no label or no icon.
 */
package dralalio.launcher.savesystem

class EntityException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
