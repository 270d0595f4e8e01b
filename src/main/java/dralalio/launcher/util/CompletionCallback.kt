package dralalio.launcher.util

/** Told once a piece of work (such as loading the items of the setup page) has finished. */
fun interface CompletionCallback {
    /**
     * Takes no arguments, so a plain lambda can implement it.
     */
    fun onComplete()
}
