/*
 * Pairs an icon resource with its loaded drawable, named by the resource's package.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

class DrawableIcon(val resource: IconResource, val drawable: Drawable) : IconItem() {
    override val name: String = resource.packageName
}
