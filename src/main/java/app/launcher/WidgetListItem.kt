package app.launcher

import dralalio.launcher.core.LauncherCore
import dralalio.launcher.widget.WidgetTileBinder

internal class WidgetListItem(launcher: LauncherCore, private val widget: WidgetResizer) :
    AbstractLauncherItem(launcher, 18, 34359738373L),
    ChoiceItem, ItemHolder {

    /**
     * Always reported as a widget section item.
     */
    override fun getItemType(): HomeSection = HomeSection.WIDGET

    override fun getSpanCount(): Int = 0

    override fun getWidgetInfo(): WidgetInfo = widget

    override fun bindView(e: ItemViewHolder) {
        (e as WidgetTileBinder).setWidgetItem(widget)
    }

    override fun toString(): String {
        // Includes the wrapped widget so logged items can be told apart.
        return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$widget)"
    }
}
