package app.launcher

/**
 * A container that may take touches from its children (to swipe between screens, open the
 * drawer); a child doing its own drag turns that off meanwhile.
 */
interface TouchInterceptor {
    /**
     * Pass false while a child drags, and true once it is done.
     */
    fun setInterceptEnabled(enabled: Boolean)
}
