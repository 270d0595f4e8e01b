/*
 * Widget host view that draws the rounded background drawable and does not apply any remote views
 * its provider pushes.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.imported.LauncherWidgetHostView

@SuppressLint("ViewConstructor")
class RoundedWidgetHostView(core: LauncherCore) : LauncherWidgetHostView(core) {
    init {
        // Lets this view group run its own drawing pass, which view groups skip by default.
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_background_rounded)
    }

    // Remote view updates are ignored.
    override fun updateAppWidget(views: RemoteViews?) {}
}
