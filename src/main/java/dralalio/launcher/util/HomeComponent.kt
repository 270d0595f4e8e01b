/*
 * Holds one fixed ComponentName naming the launcher's HomeActivity.
 */
package dralalio.launcher.util

import android.content.ComponentName

object HomeComponent {

    val homeComponent = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")
}
