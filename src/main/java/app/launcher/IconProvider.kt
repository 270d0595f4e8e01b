/*
 * Contract for reading and storing icon drawables by index, reporting a chosen IconResource and
 * returning an AppInfo.
 */
package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.icon.AppInfo
import dralalio.launcher.icon.IconResource
import dralalio.launcher.icon.IconPack

interface IconProvider {
    fun getDrawable(index: Int): Drawable?
    fun onIconSelected(iconResource: IconResource)
    fun getIconPack(): AppInfo
    fun setIcon(index: Int, d: Drawable)
}
