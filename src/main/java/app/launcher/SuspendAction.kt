/*
 * Declares an action on one untyped argument, with a plain accept and a suspending runSuspend.
 */
package app.launcher

interface SuspendAction {
    fun accept(obj: Any?)

    suspend fun runSuspend(obj: Any?)
}
