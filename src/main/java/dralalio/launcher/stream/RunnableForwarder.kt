/*
 * Adapts a no-argument lambda into a Runnable that calls it on each run.
 */
package dralalio.launcher.stream

internal class RunnableForwarder(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
