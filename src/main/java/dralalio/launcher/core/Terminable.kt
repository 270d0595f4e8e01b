/*
 * Declares a single terminate call for objects that can be shut down on demand.
 */
package dralalio.launcher.core

interface Terminable {
    fun terminate()
}
