package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager

object PinRequestHelper {
    /** True when there is no intent or it names nothing to start. */
    fun isEmptyIntent(intent: Intent?): Boolean =
        intent == null || (intent.component == null && intent.action == null && intent.data == null && intent.`package` == null)

    /** The pin request an activity result carries (API 26 on), if any. */
    fun extractRequest(intent: Intent): LauncherApps.PinItemRequest? =
        intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, LauncherApps.PinItemRequest::class.java)

    /** True when this app is the home app the system starts for the home key. */
    fun isDefaultLauncher(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With no home app chosen, the resolver itself is the match, so this gives false.
        val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == context.packageName
    }
}
