package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver for the app widget host restored action.
 */
class AppWidgetsRestoredReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the host-restored action is matched; any other action delivered here falls through
        // with no effect.
        if (AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED == intent.action) {
        }
    }
}
