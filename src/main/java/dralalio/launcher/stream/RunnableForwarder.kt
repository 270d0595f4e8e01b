package dralalio.launcher.stream

/**
 * Adapts a no-argument lambda to Runnable.
 */
internal class RunnableForwarder(private val hello: () -> Unit) : Runnable {
    override fun run() {
        hello()
    }
}
