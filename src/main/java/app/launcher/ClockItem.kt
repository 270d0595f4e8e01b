package app.launcher

import android.graphics.Rect
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore

/**
 * The glance entry at the top of home: the time from ClockPresenter (left out in the DATE_ONLY
 * style), the date, and from the glance presenter the weather and the next calendar event, each
 * left out while it has nothing to show. Swapped with the widget, it takes the widget's slot.
 */
class ClockItem(
    launcher: LauncherCore,
    private val swapped: Boolean,
    private val style: ClockSettings.Style,
) : AbstractLauncherItem(launcher, 2), ChoiceItem {
    /**
     * When swapped, the clock sorts as WIDGET and takes the widget's place in the home order.
     */
    override val kind: HomeSection
        get() = if (swapped) HomeSection.WIDGET else HomeSection.CLOCK

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        // Only a ClockHolder has these views. Any other holder throws.
        require(holder is ItemViewHolderFactory.ClockHolder) { "Failed requirement for $holder" }
        val clock = launcher.clockPresenter
        val info = launcher.atAGlancePresenter.getInfo()
        holder.clockView.visibility = if (style == ClockSettings.Style.DATE_ONLY) View.GONE else View.VISIBLE
        holder.clockView.text = clock.currentText
        holder.dateView.text = clock.getDateText()
        val temperature = info.weather?.displayTemperature
        // A missing or blank temperature hides the view instead of leaving an empty gap.
        holder.temperatureView.visibility = if (temperature.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.temperatureView.text = temperature
        val icon = info.weather?.getIcon(context)
        // With no weather, or no icon for it, the icon view is hidden.
        holder.weatherIcon.visibility = if (icon == null) View.GONE else View.VISIBLE
        holder.weatherIcon.setImageDrawable(icon)
        val event = info.calendarEvent
        holder.eventView.visibility = if (event == null) View.GONE else View.VISIBLE
        // The title is followed directly by formatLabel's text for the current time.
        holder.eventView.text = event?.let { "${it.getTitle()}${it.formatLabel(System.currentTimeMillis())}" }
    }

    /** A tap on the weather opens the weather dialog next to it; one on the date or the event, the agenda. */
    override fun onClicked(holder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        when (view.id) {
            R.id.weather_icon, R.id.weather_temperature -> {
                // The dialog is anchored to the tapped view's screen rectangle. For example, a
                // 48x48 view at (100, 200) gives Rect(100, 200, 148, 248).
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                launcher.atAGlancePresenter.openWeather(Rect(location[0], location[1], location[0] + view.width, location[1] + view.height))
            }
            R.id.date, R.id.event_text_primary -> launcher.atAGlancePresenter.openCalendar()
        }
    }
}
