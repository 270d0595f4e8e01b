/*
 * Asks for the package's info; a name that is not found means not installed.
 */
package dralalio.launcher.util

import android.content.pm.PackageManager

fun PackageManager.isPackageInstalled(packageName: String): Boolean = try {
    getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
