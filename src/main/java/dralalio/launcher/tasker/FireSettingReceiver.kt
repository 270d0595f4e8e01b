package dralalio.launcher.tasker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.LocaleIntentChecker
import dralalio.launcher.core.LauncherApplication

/**
 * The Locale/Tasker plug-in's fire side: the automation app sends a saved setting (the bundle the
 * edit screen returned) when its profile triggers.
 */
class FireSettingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, or an intent that LocaleIntentChecker rejects, is dropped before the
        // profiles manager sees it.
        if (intent.action != "com.twofortyfouram.locale.intent.action.FIRE_SETTING" || !LocaleIntentChecker.isValid(intent)) return
        LauncherApplication.getOrCreateLauncherComponent(context).contextualProfilesManager.handleTaskerFireIntent(intent)
    }
}
