package dralalio.launcher.util

import app.launcher.HomeAction

/**
 * Queue of actions for the observing activity to perform.
 */
class ActionHelper : CallbackRegistry<HomeAction>() {
    /**
     * Enqueuing is the registry's add; no action runs here.
     */
    fun enqueue(action: HomeAction) = add(action)
}
