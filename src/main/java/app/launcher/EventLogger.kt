/*
 * Reports launcher events to Firebase Analytics as named events with optional Bundle parameters,
 * and keeps the user's analytics choice in SharedPreferences under one key whose unset value
 * counts as enabled. Launches also store a usage record in the app database on the IO dispatcher.
 * setAnalyticsEnabled compares the requested state with the stored one and hands changes to
 * saveAnalyticsEnabled, which writes the preference and then switches Analytics and Crashlytics
 * collection together.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.notification.NotificationEntry
import dralalio.launcher.util.DialogUtil
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventLogger(context: Context, private val prefs: SharedPreferences) {

    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    /**
     * Earliest time, in epoch milliseconds, after which logOpenAction may log again; starting at 0
     * lets the first call through.
     */
    private var lastOpenActionTime: Long = 0

    fun logLaunch(core: LauncherCore, info: ItemInfo, item: AbstractLauncherItem, notif: NotificationEntry? = null) {
        val time = System.currentTimeMillis()
        val actionDialogShown = core.actionsManager.hasDialog()
        // The analytics events below fire only when tryUpdate returns true, while the usage record
        // further down is stored on every call.
        val opened = info.tryUpdate(time)

        if (opened) {
            // open_action_item is logged in addition to open_item, and only while the actions
            // manager reports a dialog.
            if (actionDialogShown) {
                val bundle = Bundle()
                bundle.putInt("info_type", info.record.type)
                firebaseAnalytics.logEvent("open_action_item", bundle)
            }

            val bundle = Bundle()
            bundle.putString("location", ScreenNameResolver.resolve(core, item))
            firebaseAnalytics.logEvent("open_item", bundle)
        }

        // Runs in the core's coroutine scope and moves to the IO dispatcher for the database
        // insert.
        core.launch {
            withContext(Dispatchers.IO) {
                // Persist the launch record; storage failures are ignored.
                val record = SaveRecord(time, info.record, 1)
                try {
                    core.dataBase.usageDao().insert(record)
                } catch (ignore: Exception) {
                }
            }
        }
    }

    fun syncAnalyticsPreference(appComponent: AppComponent) {
        // An unset preference reads as true, so the dialog is shown with analytics on until the
        // user turns it off.
        val enabled = prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)
        DialogUtil.showAnalyticsDialog(appComponent, this, enabled)
    }

    fun setAnalyticsEnabled(enable: Boolean) {
        // The stored value defaults to true, as in syncAnalyticsPreference: an unset preference
        // counts as on, as collection is, when compared with the requested state.
        val res = prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)

        // Worked cases: stored true with request false logs analytics_disabled and then saves, so
        // the event goes out before collection stops; stored false with request true saves first
        // and then logs analytics_enabled; both true logs analytics_keep_enabled; both false does
        // nothing.
        if (res != enable) {
            if (!enable) logEvent("analytics_disabled")
            saveAnalyticsEnabled(enable)
            if (enable) logEvent("analytics_enabled")
        } else if (enable) {
            logEvent("analytics_keep_enabled")
        }
    }

    fun logSearch(query: String?) {
        // TextUtils.isEmpty is true for null too, so null and empty queries log nothing.
        if (!TextUtils.isEmpty(query)) {
            val bundle = Bundle()
            bundle.putString("search_term", query)
            firebaseAnalytics.logEvent("search", bundle)
        }
    }

    fun logWidgetAdded(resizer: WidgetResizer?) {
        // With a null resizer nothing is logged; otherwise only the widget component's short
        // flattened name is sent.
        if (resizer != null) {
            val bundle = Bundle()
            bundle.putString(
                "widget_component",
                resizer.componentKey.component.flattenToShortString()
            )
            firebaseAnalytics.logEvent("widget_add", bundle)
        }
    }

    fun logEvent(event: String) {
        firebaseAnalytics.logEvent(event, Bundle())
    }

    fun saveAnalyticsEnabled(enable: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("dralalio.launcher.key.ANALYTICS", enable)
        editor.apply()

        // The preference is written before collection is switched, so the stored choice and the
        // collection state are set in the same call.
        setCollectionEnabled(enable)
    }

    private fun setCollectionEnabled(enable: Boolean) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enable)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable)
    }

    fun logQuickReplySent(reply: String?) {
        val bundle = Bundle()
        // Only the fact that a non-empty reply was sent is logged; the bundle stays empty and the
        // reply text is not included.
        if (!TextUtils.isEmpty(reply)) {
            firebaseAnalytics.logEvent("quick_reply_sent", bundle)
        }
    }

    fun logTypedEvent(event: DetailAction) {
        // Actions for which ActionKeyMapper returns no key are not logged.
        ActionKeyMapper.keyFor(event)?.let { key ->
            firebaseAnalytics.logEvent(key, Bundle())
        }
    }

    /** The first-start setup was run through (true) or started again (false). */
    fun setSetupDone(done: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("value", done)
        firebaseAnalytics.logEvent("setup_done", bundle)
    }

    /** The launcher's items are loaded after the setup and it is ready for use. */
    fun setReady(ready: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("value", ready)
        firebaseAnalytics.logEvent("launcher_ready", bundle)
    }

    /** How many items the launcher held when the setup completed. */
    fun setItemCount(count: Int) {
        val bundle = Bundle()
        bundle.putInt("value", count)
        firebaseAnalytics.logEvent("item_count", bundle)
    }

    fun logAddedToFavorites(favoriteId: Int) {
        val bundle = Bundle()
        bundle.putInt("value", favoriteId)
        firebaseAnalytics.logEvent("added_to_favorites", bundle)
    }

    fun logOpenAction() {
        val currentTime = System.currentTimeMillis()
        // Logged at most once every three minutes.
        if (currentTime > lastOpenActionTime) {
            // Example: a call at 1,000,000 ms sets the limit to 1,180,000 (3 × 60 × 1000 = 180,000
            // ms later), and calls up to that time are skipped.
            lastOpenActionTime = currentTime + (3 * 60 * 1000)
            val bundle = Bundle()
            firebaseAnalytics.logEvent("open_action", bundle)
        }
    }

    fun logNotifDialogResponse(positive: Boolean) {
        val event = if (positive) "notif_dialog_positive" else "notif_dialog_negative"
        firebaseAnalytics.logEvent(event, Bundle())
    }

    fun logNotifDialogNeutral() {
        firebaseAnalytics.logEvent("notif_dialog_neutral", Bundle())
    }

    companion object

}
