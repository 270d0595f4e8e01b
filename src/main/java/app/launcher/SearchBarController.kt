package app.launcher

/**
 * The search bar at the bottom of the home screen; the screen shown behind it answers its buttons.
 */
class SearchBarController {
    private var callbacks: Callbacks? = null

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

    fun onSearchClicked(): Boolean = callbacks?.onSearchRequested() ?: false

    fun onGoogleClicked() {
        callbacks?.startGoogleSearch()
    }

    fun onVoiceClicked() {
        callbacks?.startGoogleVoiceSearch()
    }

    fun onAssistClicked(): Boolean = callbacks?.startAssist() ?: false
}
