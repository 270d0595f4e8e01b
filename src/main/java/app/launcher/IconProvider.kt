package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.icon.IconListener
import dralalio.launcher.icon.IconPack

/**
 * Icons are addressed by index; getDrawable may return null for an index with no drawable.
 */
interface IconProvider {
    fun getDrawable(index: Int): Drawable?
    fun setListener(listener: IconListener)
    fun getIconPack(): IconPack
    fun setIcon(index: Int, d: Drawable)
}
