/*
 * Declares a callback for when loading finishes and for reporting a pending count.
 */
package app.launcher

interface LoadingCallback {
    fun onLoadingFinished()

    fun getPendingCount(): Int
}
