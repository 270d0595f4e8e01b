package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.PackageUserKey

/**
 * [WidgetManager] subclass that, for a given package and user, lists the installed widget
 * providers of that package.
 */
class InstalledWidgetProviders(core: LauncherCore) : WidgetManager(core) {

    override fun getProviders(key: PackageUserKey?): List<AppWidgetProviderInfo> {
        // A null key falls back to the parent's provider list.
        return if (key == null) {
            super.getProviders(null)
        } else {
            // Limits the list to providers from the key's package installed for the key's user
            // profile.
            appWidgetManager.getInstalledProvidersForPackage(key.packageName, key.user)
        }
    }
}
