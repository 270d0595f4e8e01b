package app.launcher

/**
 * Common base of the coroutine intrinsics holders; it carries no state of its own.
 */
open class CoroutineIntrinsicsBase
