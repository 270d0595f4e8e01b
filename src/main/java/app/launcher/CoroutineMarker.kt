package app.launcher

private open class CoroutineMarker : CoroutineIntrinsicsBase() {
    companion object {

        /**
         * Returns the shared suspension marker that suspending calls hand back.
         */
        @JvmStatic
        fun coroutineSuspended(): Any = CoroutineState.COROUTINE_SUSPENDED
    }
}
