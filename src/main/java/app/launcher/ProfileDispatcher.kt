package app.launcher

import android.content.Context
import android.content.Intent

/**
 * Tells the automation apps (Tasker, Automate, MacroDroid) through the Locale plug-in broadcast
 * that the contextual profiles they drive changed, so they query the plug-in again. A change made
 * while no automation app could take it stays pending until one is added.
 */
class ProfileDispatcher(private val context: Context) {
    private val pending = mutableSetOf<String>()

    /** Sends the query request for the changes still pending; nothing is sent without one. */
    fun dispatchPending() {
        if (pending.isEmpty()) return
        // The set is cleared before sending. The broadcast carries no uuids, so one request covers
        // every pending change.
        pending.clear()
        context.sendBroadcast(Intent(ACTION_REQUEST_QUERY).putExtra(EXTRA_ACTIVITY, EDIT_ACTIVITY))
    }

    /** The automation app is gone: every profile has to be queried again once one is back. */
    fun onAutomationAppRemoved() {
        // This only marks the change as pending; the request goes out on the next dispatchPending.
        pending += ALL_PROFILES
    }

    fun onProfileDeleted(profile: Profile) {
        pending += profile.uuid
        dispatchPending()
    }

    companion object {
        const val ACTION_REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY"
        const val EXTRA_ACTIVITY = "com.twofortyfouram.locale.intent.extra.ACTIVITY"
        const val EDIT_ACTIVITY = "dralalio.launcher.tasker.EnableProfileEditActivity"
        private const val ALL_PROFILES = "*"
    }
}
