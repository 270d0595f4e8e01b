package app.launcher

/**
 * The search bar at the bottom of the home screen; the screen shown behind it answers its buttons.
 */
class SearchBarController {
    private var callbacks: Callbacks? = null
    private var homeVisible = false
    private var enabled = false

    interface Callbacks {
        fun startGoogleSearch()

        fun startGoogleVoiceSearch()

        fun onSearchRequested(): Boolean

        fun startAssist(): Boolean
    }

    /** The screen now behind the bar; its buttons go to it. */
    fun refresh(callbacks: Callbacks) {
        this.callbacks = callbacks
    }

    /** Home shown or hidden; leaving home also ends the all-apps enabling. */
    fun setHomeVisible(visible: Boolean) {
        homeVisible = visible
        // Leaving home clears the all-apps flag, so setEnabled has to be called again after home
        // shows once more.
        if (!visible) enabled = false
    }

    /** The all-apps list is shown: the bar answers there as well. */
    fun setEnabled() {
        enabled = true
    }

    /** Re-checks the screen behind the bar: it is dropped while neither home nor all apps shows. */
    fun invalidate() {
        // While home or all apps shows, the callbacks are kept. After they are dropped, only
        // refresh sets them again.
        if (!homeVisible && !enabled) callbacks = null
    }

}
