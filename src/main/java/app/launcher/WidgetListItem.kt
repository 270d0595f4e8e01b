/*
 * Wraps a WidgetResizer as a launcher list entry in the widget section, exposing it as the held
 * item and passing its category to the scrollbar. Binding requires the holder to be a
 * WidgetTileBinder, or the cast throws.
 */
package app.launcher

import app.launcher.ItemViewHolderFactory.ItemViewHolder
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.widget.WidgetTileBinder

internal class WidgetListItem(launcher: LauncherCore, private val widget: WidgetResizer) :
    AbstractLauncherItem(launcher, 18, 34359738373L),
    ChoiceItem, ItemHolder {

    override val kind: HomeSection get() = HomeSection.WIDGET

    override val columnCount: Int get() = 0

    override fun getItem(): ItemInfo = widget

    override val scrollbar: ItemCategory get() = widget.category

    override fun bindView(e: ItemViewHolder) {
        (e as WidgetTileBinder).setWidgetItem(widget)
    }

    override fun toString(): String {
        return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$widget)"
    }
}
