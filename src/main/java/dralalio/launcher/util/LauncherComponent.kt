package dralalio.launcher.util

import android.content.ComponentName
import dralalio.launcher.ui.HomeActivity

object LauncherComponent {
    /** The launcher's own entry in the app list: its home activity. */
    fun componentName() = ComponentName("dralalio.launcher", HomeActivity::class.java.name)
}
