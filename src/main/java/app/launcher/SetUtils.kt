/*
 * Returns an immutable one-element set holding the given element.
 */
package app.launcher

import java.util.Collections

object SetUtils {
    fun <T> singleton(element: T): Set<T> {
        return Collections.singleton(element)
    }
}
