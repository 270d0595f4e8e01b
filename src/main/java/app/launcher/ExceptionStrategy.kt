package app.launcher

/**
 * How a secondary throwable is attached to the primary one.
 */
abstract class ExceptionStrategy {
    abstract fun suppress(exception: Throwable, suppressed: Throwable)
}
