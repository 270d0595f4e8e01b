package dralalio.launcher.util

import android.content.ComponentName

/**
 * Package and class are written out by hand, so they must follow any rename of the home activity.
 */
object LauncherComponent {
    /** The launcher's own entry in the app list: its home activity. */
    fun componentName() = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")
}
