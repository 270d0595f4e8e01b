package dralalio.launcher.savesystem

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/** Reads what the package manager knows of an installed app for its stored row. */
class UserIdResolver(context: Context, private val packageManager: PackageManager) {
    /** The version code the app is installed with, or 0 when the package is gone. */
    fun resolveUserId(info: ApplicationInfo): Long = try {
        // A package uninstalled since info was read gives 0 instead of throwing.
        packageManager.getPackageInfo(info.packageName, 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        0L
    }
}
