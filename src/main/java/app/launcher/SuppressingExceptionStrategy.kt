/*
 * Handles a suppressed throwable by attaching it to the primary exception.
 */
package app.launcher

open class SuppressingExceptionStrategy : ExceptionStrategy() {
    override fun suppress(exception: Throwable, suppressed: Throwable) {
        exception.addSuppressed(suppressed)
    }
}
