package dralalio.launcher.util

import android.content.pm.ApplicationInfo

/**
 * Checks read from the ApplicationInfo of an installed app.
 */
object AppInfoUtils {
    /** True for apps installed in a privileged system partition (priv-app). */
    fun isPrivileged(info: ApplicationInfo): Boolean = info.isPrivilegedApp
}
