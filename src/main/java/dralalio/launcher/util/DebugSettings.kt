package dralalio.launcher.util

/**
 * Switches for checking the launcher by hand: off unless a developer or a test turns them on.
 */
object DebugSettings {
    /** Shows the problem prompts (broken notification listener...) even without the problem. */
    @Volatile
    var forceDialogs = false

    /**
     * Volatile so that a switch flipped on one thread is seen at once by the thread showing a
     * prompt.
     */
    fun forceShowDialogs(): Boolean = forceDialogs
}
