/*
 * Supplies an activity's window decor view, read anew from the window on each call.
 */
package dralalio.launcher.util

import android.app.Activity
import android.view.View

class ActivityDecorViewProvider(private val activity: Activity) : () -> View {
    override fun invoke(): View = activity.window.decorView
}
