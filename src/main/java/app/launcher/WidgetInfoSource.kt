/*
 * Describes a widget's label, preview, icon, availability and whether it can be configured.
 */
package app.launcher

import android.graphics.drawable.Drawable

interface WidgetInfoSource {
    fun getLabel(): String?
    fun getPreview(): Drawable?
    fun getIcon(): Drawable?
    fun isAvailable(): Boolean
    fun isConfigurable(): Boolean
}
