package app.launcher

import dralalio.launcher.core.LauncherCore

/**
 * The glance entry at the top of home: the time from ClockPresenter (left out in the DATE_ONLY
 * style) and the date. Swapped with the widget, it takes the widget's slot.
 */
class ClockItem(
    launcher: LauncherCore,
    private val swapped: Boolean,
    private val style: ClockSettings.Style,
) : AbstractLauncherItem(launcher, 8), ChoiceItem {
    override val kind: HomeSection
        get() = if (swapped) HomeSection.WIDGET else HomeSection.CLOCK

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        require(holder is ItemViewHolderFactory.TextHolder) { "Failed requirement for $holder" }
        val clock = launcher.importComponent
        holder.textView.text = if (style == ClockSettings.Style.DATE_ONLY) clock.getDateText()
        else "${clock.currentText}\n${clock.getDateText()}"
    }
}
