/*
 * Maps launcher component names to drawable names in a pack, and lazily builds one shared renderer
 * that layers the pack's back, front and mask images.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.launcher.IconCallback

open class IconPack(
        context: Context,
        resources: Resources,
        packageName: String,
        private val iconNames: Map<String, String>,
        val backName: String?,
        val frontName: String?,
        val maskName: String?,
        val scale: Float
) : AppInfo(context, resources, packageName) {

    private var renderer: IconRenderer? = null

    open fun loadIcon(info: LauncherActivityInfo, callback: IconCallback): Drawable? {
        // Keys are the full ComponentName string, and a component absent from the map yields null.
        val name = iconNames[info.componentName.toString()]
        return if (name != null) loadDrawable(name) else null
    }

    /**
     * Synchronized so that concurrent callers share a single renderer; any loader passed after the
     * first call is ignored.
     */
    @Synchronized
    fun getRenderer(loader: IconLoader): IconRenderer {
        if (renderer == null) {
            renderer = IconRenderer(this, loader)
        }
        return renderer!!
    }

}
