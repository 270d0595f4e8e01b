package app.launcher

import kotlin.coroutines.Continuation

/**
 * Does nothing with the given continuation.
 */
@Suppress("UNUSED_VALUE", "UNUSED_PARAMETER")
internal inline fun consumeContinuation(continuation: Continuation<*>) {
}

/**
 * Does nothing with the given continuation.
 */
@Suppress("UNUSED_VALUE", "UNUSED_PARAMETER")
internal inline fun dropContinuation(continuation: Continuation<*>) {
}

/**
 * Unchecked continuation cast. Does not check anything at runtime.
 */
@Suppress("UNUSED_PARAMETER")
internal inline fun<T> castContinuation(continuation: Continuation<in T>): Continuation<T> =
        @Suppress("UNCHECKED_CAST") (continuation as Continuation<T>)
