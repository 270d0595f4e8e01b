/*
 * Supplies flat single-color icons in place of drawable resources: both loaders ignore the app's
 * artwork and build a ColorIconDrawable from a color, with 0 meaning no color set.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import app.launcher.ColorHelper
import app.launcher.ColorIconDrawable
import app.launcher.DotsIconNames
import app.launcher.IconCallback
import app.launcher.ShortcutEntity
import dralalio.launcher.R

class DotsIconPack(context: Context) : IconPack(context, context.resources, PACKAGE_DOTS, DotsIconNames.iconNames(), null, null, null, 1f), RequestIconLoader {

    override fun loadIcon(info: LauncherActivityInfo, callback: IconCallback): Drawable {
        val iconColor = callback.iconColor
        // A zero callback color falls back to the grey_100 resource, so an app with no chosen
        // color still gets a visible grey dot.
        val color = if (iconColor == 0) ColorHelper.getColor(context, R.color.grey_100) else iconColor
        return ColorIconDrawable(context, color)
    }

    override fun loadIconForRequest(request: ShortcutEntity): Drawable {
        // An iconColor of 0 means unset, and originalIconColor is used instead.
        val color =  if (request.iconColor != 0) request.iconColor else request.originalIconColor
        return ColorIconDrawable(context, color)
    }

    companion object {

        const val PACKAGE_DOTS = "~dots~"
    }
}
