/*
 * Widget host view for a deferred widget that draws the rounded deferred background drawable and
 * does not apply the remote views its provider pushes.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.imported.LauncherWidgetHostView

@SuppressLint("ViewConstructor")
class DeferredRoundedWidgetHostView(core: LauncherCore) : LauncherWidgetHostView(core) {
    init {
        // Lets this view group run its own drawing pass, which view groups skip by default.
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_rounded_widget_deferred)
    }

    // Remote view updates are ignored.
    override fun updateAppWidget(views: RemoteViews?) {}
}
