/*
 * Exposes the coroutine suspension marker as a static method, so Java callers can compare against
 * it.
 */
package app.launcher

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

private open class CoroutineMarker : CoroutineIntrinsicsBase() {
    companion object {

        @JvmStatic
        fun coroutineSuspended(): Any = COROUTINE_SUSPENDED
    }
}
