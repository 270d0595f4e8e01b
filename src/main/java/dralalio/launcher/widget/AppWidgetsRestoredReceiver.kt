package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.launcher.WidgetResizer
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Broadcast receiver for the app widget host restored action.
 */
class AppWidgetsRestoredReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the host-restored action is matched; any other action delivered here has no effect.
        if (AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED == intent.action) {
            // The restored widgets got new ids: the saved widget rows and the loaded widget items
            // move from each old id to its new one.
            val oldIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS) ?: return
            val newIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: return
            val core = LauncherApplication.getOrCreateLauncherComponent(context)
            // The widget shown on home, and where its id stands among the old ids.
            val shown = core.feed.widgetNode.currentItem as? WidgetResizer
            val shownIndex = shown?.let { oldIds.indexOf(it.widgetId) } ?: -1
            val result = goAsync()
            core.launch(Dispatchers.IO) {
                try {
                    val dao = core.dataBase.widgetDao()
                    for (row in dao.getAll()) {
                        val index = oldIds.indexOf(row.widgetId)
                        if (index >= 0) {
                            row.widgetId = newIds[index]
                            dao.update(row)
                        }
                    }
                    // The shown widget takes its new id and its host view is bound to it again.
                    if (shownIndex >= 0) withContext(Dispatchers.Main) {
                        shown!!.widgetId = newIds[shownIndex]
                        core.widgetManager.refreshShownWidget()
                    }
                    for (item in core.shortcutManager.allEntries) {
                        val index = oldIds.indexOf(item.widgetId)
                        if (index >= 0) item.widgetId = newIds[index]
                    }
                } finally {
                    result.finish()
                }
            }
        }
    }
}
