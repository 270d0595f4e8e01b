package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
