/*
 * Builds and binds the rows of a calendar sheet from a CalendarDialogModel: an hourly weather
 * strip, a create-event button, one header per day, event rows and a few closing buttons.
 * refreshItems reads the model, rebuilds every item from scratch and hands the new list to
 * items.replaceAll; init runs it once, and later calls pick up a new current time. Each row is a
 * SheetItem whose compareTo orders by DayKey, then by ItemType ordinal, then by a per-type
 * tiebreak, so a day's header comes before its weather, events and buttons. createViewHolder picks
 * a holder by the item's layout id, and each holder copies the item's prepared text, icon and
 * click action into its views.
 */
package app.launcher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.provider.CalendarContract
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.notification.RelativeTimeText
import dralalio.launcher.util.LaunchOptionsUtil
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PermissionResult
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.truncateToDay
import dralalio.launcher.weather.DailyWeatherDataPoint
import dralalio.launcher.weather.HourlyWeatherDataPoint
import dralalio.launcher.weather.TileAdapter
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.Random

class CalendarSheetAdapter(
    private val dataSource: LauncherCore,
    private val context: Context,
    private val calendarData: CalendarDialogModel,
    private val hideCreateButton: Boolean
) : SheetAdapter<CalendarSheetAdapter.SheetItem, CalendarSheetAdapter.ItemHolder<*>>
    (CalendarSheetAdapter.SheetItem::class.java) {

    /**
     * Read once at construction, so the hour pattern in buildHourlyItems keeps using this locale
     * even if the default changes later.
     */
    private val locale = Locale.getDefault()
    /**
     * Fallback tint that EventViewHolder uses when an event's color is 0.
     */
    val accentColor = ContextCompat.getColor(context, R.color.niagara_mid_blue)
    /**
     * Current time at the last refresh; the today header and the hourly row take their day from
     * it, and refreshItems resets it together with today before building anything.
     */
    private var refreshMillis = System.currentTimeMillis()
    private var today = DayKey(refreshMillis)

    /**
     * Tiles for the hourly strip. HourlyViewHolder reads this array when it is created, so
     * refreshItems fills it before adding the hourly row.
     */
    var hourlyItems : Array<TileAdapter.Tile> = emptyArray()
        private set

    /**
     * Builds the first item list during construction.
     */
    init {
        refreshItems()
    }

    /**
     * Turns each hourly data point into a tile keyed by its time. Labels use the locale's best
     * pattern for the skeleton "H" (24-hour clock) or "hh" (12-hour clock). An empty list gives an
     * empty array, and refreshItems then leaves out the hourly row.
     */
    private fun buildHourlyItems(list: List<HourlyWeatherDataPoint>): Array<TileAdapter.Tile> {
        val timePattern = DateFormat.getBestDateTimePattern(
            locale, if (DateFormat.is24HourFormat(context)) "H" else "hh")

        return Array(list.size) { index ->
            val dataPoint = list[index]

            val temperature = StringBuilder().apply {
                append(WeatherProvider.temperatureText(dataPoint.temperature))
                // The precipitation chance is appended only when the formatter returns one.
                WeatherProvider.precipitationText(dataPoint.precipitation)?.let { precipitation ->
                    append(' ')
                    append(precipitation)
                }
            }

            val dateMillis = dataPoint.time
            // Index 0 is always labelled with the now string, whatever its timestamp.
            val time = if (index == 0) context.getString(R.string.now_string_shortest) else
                DateFormat.format(timePattern, dateMillis)
            // A point without an icon gives a tile with a null icon.
            val icon = dataPoint.icon?.let { context.getDrawable(WeatherProvider.iconRes(it)) }

            TileAdapter.Tile(dateMillis, temperature, time, icon)
        }
    }

    /**
     * Returns the buttons placed after every day. Each uses DayKey(Long.MAX_VALUE), a day later
     * than any event day, so they sort last, and among them badgeRes sets the order: 1 before 2.
     * listOfNotNull drops the slots that don't apply.
     */
    private fun buildBottomButtons(): List<ButtonItem> {
        // The show-appointments button appears only when hideCreateButton is true, and the
        // promotion only when it is false and the user isn't pro. So at most one badge-1 button is
        // present, and two buttons never tie.
        return listOfNotNull(
            if (!hideCreateButton) null
            else ButtonItem(context,
                DayKey(Long.MAX_VALUE),
                R.drawable.ic_event_24dp,
                R.string.calendar_dialog_show_appointments,
                badgeRes = 1,
                onClick = { _ ->
                    dataSource.launch {
                        // Runs in a coroutine on dataSource and asks for READ_CALENDAR. When
                        // granted, it opens the calendar prompt for the weather source. A
                        // permanent denial shows the permission-denied dialog with the
                        // appointments message, and any other result does nothing.
                        when (dataSource.permissionManager
                            .requestPermission(Manifest.permission.READ_CALENDAR)) {
                            PermissionResult.GRANTED ->
                                dataSource.calendarIntents.showCalendarPrompt(calendarData.weatherSource)
                            PermissionResult.DENIED_FOREVER ->
                                dataSource.permissionManager.showPermissionDeniedForeverDialog(dataSource,
                                    Manifest.permission.READ_CALENDAR, R.string.dialog_permission_required_calendar_appointments)
                            else -> Unit
                        }
                    }
                }),
            if (dataSource.purchaseModel.getState().isPro || hideCreateButton) null
            else when(Random().nextInt(3)) {
                // One of three promotion tiles is picked at random on each refresh, so the
                // promotion shown can change between refreshes; all three queue the pro upgrade
                // action.
                0 -> ButtonItem(context,
                    DayKey(Long.MAX_VALUE),
                    R.drawable.ic_outline_home_24dp,
                    R.string.calendar_dialog_promotion_at_a_glance,
                    subtitleRes = R.string.calendar_dialog_promotion_subtitle,
                    badgeRes = 1,
                    viewType = R.layout.tile_calendar_promotion,
                    onClick = { dataSource.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE) })
                1 -> ButtonItem(context,
                    DayKey(Long.MAX_VALUE),
                    R.drawable.ic_outline_filter_drama_24dp,
                    R.string.calendar_dialog_promotion_weather,
                    subtitleRes = R.string.calendar_dialog_promotion_subtitle,
                    badgeRes = 1,
                    viewType = R.layout.tile_calendar_promotion,
                    onClick = { dataSource.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE) })
                else -> ButtonItem(context,
                    DayKey(Long.MAX_VALUE),
                    R.drawable.ic_calendar_view_day_24dp,
                    R.string.calendar_dialog_promotion_more_appointments,
                    subtitleRes = R.string.calendar_dialog_promotion_subtitle,
                    badgeRes = 1,
                    viewType = R.layout.tile_calendar_promotion,
                    onClick = { dataSource.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE) })
            },
            ButtonItem(context,
                DayKey(Long.MAX_VALUE),
                R.drawable.ic_expand_less_24dp,
                0,
                badgeRes = 2,
                viewType = R.layout.tile_calendar_button_centered,
                onClick = {
                    LauncherUtil.startActivityWithSourceBounds(context,
                        dataSource.calendarIntents.buildViewTimeIntent(),
                        ViewAnimations.getSourceBounds(it), LaunchOptionsUtil.fromView(it))
                }))
    }

    /**
     * Rebuilds every item from calendarData and the current time. The order of steps matters.
     * refreshMillis and today are reset first because the create button, the today header and the
     * hourly row take their day from them. hourlyItems is rebuilt before the hourly row is added.
     */
    fun refreshItems() {
        refreshMillis = System.currentTimeMillis()
        today = DayKey(refreshMillis)

        hourlyItems = buildHourlyItems(calendarData.hourlyEvents)

        val eventItems = mutableListOf<EventItem>()
        // Events with spanCount 0 become one item on their begin day; longer events are split into
        // one item per day below.
        calendarData.calendarEvents.forEach { event ->
            val isAllDay = event.allDay
            val duration = event.spanCount
            // Single-day events use the EventItem defaults and are not filtered against today.
            if (duration == 0) eventItems.add(EventItem(dataSource, event))
            else {
                // Multi-day events get one entry for each day from today on.
                val calendar = Calendar.getInstance()
                // start is midnight today, the cut-off for listing the days of a multi-day event.
                calendar.truncateToDay()
                val start = calendar.timeInMillis

                calendar.timeInMillis = event.beginTime
                // spanCount counts the days after the first, so days = spanCount + 1. Example:
                // spanCount 2 gives entries titled (1/3), (2/3) and (3/3). If the event began
                // yesterday, 1/3 falls before start and is skipped, so today's entry is 2/3.
                val days = duration + 1
                for (i in 0 until days) {
                    val dayMillis = calendar.timeInMillis
                    // dayMillis keeps the begin time of day, so the first day still counts when
                    // the event began at any time today.
                    if (dayMillis >= start) {
                        val dayTitle = "${event.title} (${i + 1}/$days)"
                        // Only the first day shows the start time and only the last day the end
                        // time. Middle days and all-day events get neither, which makes their
                        // hasTime false.
                        val startTime =
                            if (!isAllDay && i == 0) event.beginTime else null
                        val endTime =
                            if (!isAllDay && i == duration) event.endTime else null
                        eventItems.add(
                            EventItem(
                                dataSource, event, dayMillis,
                                dayTitle, startTime, endTime
                            )
                        )
                    }
                    // The calendar moves on one day between entries, but not after the last one.
                    if (i != duration) calendar.add(Calendar.DAY_OF_YEAR, 1)
                }
            }
        }

        // Placed on today's key with BUTTON type, so it follows today's header, hourly row and
        // events; badgeRes 0 is the lowest among buttons. Tapping it opens an insert intent for a
        // new calendar event.
        val createButtonItem = ButtonItem(context, today, R.drawable.ic_add_white_24dp,
            R.string.calendar_dialog_create_event,
            badgeRes = 0,
            onClick = {
                val addAppointmentIntent = Intent(Intent.ACTION_INSERT).apply {
                    data = CalendarContract.Events.CONTENT_URI
                }
                LauncherUtil.startActivityWithSourceBounds(context, addAppointmentIntent,
                    ViewAnimations.getSourceBounds(it), LaunchOptionsUtil.fromView(it))
            })

        // HeaderItem equality is by day, so the set holds one header per day. Weather headers go
        // in first, and later adds for the same day are ignored, so those headers keep their
        // temperature and icon. The refreshMillis header makes sure today always has a header, and
        // each event item's day gets one too.
        val headerItemSet = HashSet<HeaderItem>().apply {
            calendarData.dailyEvents.forEach {
                add(HeaderItem(it.time, it))
            }
            add(HeaderItem(refreshMillis))
            eventItems.forEach {
                add(HeaderItem(it.startMillis))
            }
        }

        val newItems: MutableList<SheetItem> = mutableListOf()
        // The hourly row is added only when there are tiles to show.
        if (hourlyItems.isNotEmpty()) newItems.add(HourlyItem(refreshMillis))
        if (!hideCreateButton) newItems.add(createButtonItem)
        newItems.addAll(headerItemSet)
        newItems.addAll(eventItems)
        newItems.addAll(buildBottomButtons())

        items.replaceAll(newItems)
    }

    /**
     * Maps a layout id, which is the item's viewType, to its holder; the three button layouts
     * share ButtonViewHolder. Any other id throws SwitchCaseException.
     */
    override fun createViewHolder(view: View, viewType: Int): ItemHolder<*> {
        return when(viewType) {
            R.layout.tile_sheet_recycler_view_horizontal -> HourlyViewHolder(view)
            R.layout.tile_calendar_button, R.layout.tile_calendar_button_centered,
            R.layout.tile_calendar_promotion -> ButtonViewHolder(view)
            R.layout.tile_calendar_event -> EventViewHolder(view)
            R.layout.tile_calendar_header -> HeaderViewHolder(view)
            else -> throw SwitchCaseException(viewType)
        }
    }

    /**
     * The ordinal order is the order of rows within a day: header, hourly weather, events,
     * buttons. Reordering these constants reorders the sheet.
     */
    enum class ItemType {
        HEADER, HOURLY_WEATHER, EVENT, BUTTON
    }

    /**
     * Identifies a calendar day by year and day of year in the default time zone, dropping the
     * time of day. Two millis values on the same local day compare equal and hash alike.
     */
    class DayKey(timeMillis: Long) : Comparable<DayKey> {
        private val day : Int
        private val year : Int

        init {
            val currentDay = Calendar.getInstance()
            currentDay.timeInMillis = timeMillis
            day = currentDay.get(Calendar.DAY_OF_YEAR)
            year = currentDay.get(Calendar.YEAR)
        }

        /**
         * Compares the year first, then the day of year. Example: day 365 of one year against day
         * 1 of the next returns -1 from the year difference, even though the day difference is
         * +364.
         */
        override fun compareTo(other: DayKey): Int {
            if (year != other.year) return year - other.year
            return day - other.day
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DayKey) return false

            if (day != other.day) return false
            if (year != other.year) return false

            return true
        }

        override fun hashCode(): Int {
            var result = day
            result = 31 * result + year
            return result
        }
    }

    /**
     * Routes the base holder's untyped bind to a typed bindItem. What pairs each holder with its
     * item class is createViewHolder's mapping from the layout id each item reports.
     */
    abstract inner class ItemHolder<Item: SheetItem>(view: View) : ViewHolder<SheetItem>(view) {
        final override fun bind(item: SheetItem) = bindItem(item as Item)
        abstract fun bindItem(item: Item)
    }

    /**
     * Base class of every row. day and the ItemType ordinal give the default order, and subclasses
     * add their own tiebreak when both match.
     */
    abstract class SheetItem(
        val day: DayKey,
        type: ItemType) : Item<SheetItem> {
        constructor(millis: Long, type: ItemType) :
                this(DayKey(millis), type)

        private val typeOrdinal = type.ordinal

        /**
         * Earlier days sort first; within a day, the lower ItemType ordinal sorts first. A result
         * of 0 is left to subclasses to break.
         */
        override fun compareTo(other: SheetItem) : Int {
            val dayCompared = day.compareTo(other.day)
            if (dayCompared != 0) return dayCompared
            return typeOrdinal - other.typeOrdinal
        }
    }

    /**
     * A tappable row. title and subtitle default to the text of their resource ids, and an id of 0
     * gives null, which hides that view. badgeRes serves only as an ordering number among buttons
     * on the same day.
     */
    class ButtonItem(context: Context,
                     day: DayKey,
                     @DrawableRes iconRes: Int,
                     @StringRes private val titleRes: Int,
                     val title: CharSequence? = if (titleRes != 0) context.getText(titleRes) else null,
                     @StringRes private val subtitleRes: Int = 0,
                     val subtitle: CharSequence? = if (subtitleRes != 0) context.getText(subtitleRes) else null,
                     private val badgeRes: Int,
                     @LayoutRes override val viewType: Int = R.layout.tile_calendar_button,
                     val onClick: (View) -> Unit) :
        SheetItem(day, ItemType.BUTTON) {

        val icon = context.getDrawable(iconRes)

        override fun compareTo(other: SheetItem): Int {
            val compareTo = super.compareTo(other)
            if (compareTo != 0) return compareTo
            // Only ButtonItem uses the BUTTON type here, so a match on day and ordinal means other
            // is a ButtonItem.
            require(other is ButtonItem)
            return badgeRes - other.badgeRes
        }

        /**
         * Identity is the pair of string ids. Contents always count as equal, so an item with the
         * same ids but a different icon or onClick is treated as unchanged.
         */
        override fun isSameItem(other: SheetItem): Boolean =
            other is ButtonItem && titleRes == other.titleRes
                    && subtitleRes == other.subtitleRes

        override fun areContentsTheSame(other: SheetItem): Boolean =
            true
    }

    /**
     * Row for the hourly strip at the refresh time. Its data lives in hourlyItems rather than in
     * the item, so any two instances are the same item with the same contents.
     */
    class HourlyItem(timeMillis: Long)
        : SheetItem(timeMillis, ItemType.HOURLY_WEATHER) {
        @LayoutRes override val viewType: Int = R.layout.tile_sheet_recycler_view_horizontal

        override fun isSameItem(other: SheetItem): Boolean = true
        override fun areContentsTheSame(other: SheetItem): Boolean = true
    }

    /**
     * A day header. It is inner so it can use context and dataSource. Its date text, relative
     * time, icon and temperature range are computed once at construction. Equality and hashing use
     * only day, which is what lets refreshItems dedupe headers in a HashSet.
     */
    inner class HeaderItem(val timeMillis: Long,
                           private val point: DailyWeatherDataPoint? = null)
        : SheetItem(timeMillis, ItemType.HEADER) {

        val icon = point?.icon?.let { context.getDrawable(WeatherProvider.iconForSummary(it)) }
        val dateText = dataSource.clockPresenter.formatDate(timeMillis)
        val relativeTime = RelativeTimeText(
            context, timeMillis, true).text()
        val temperature = buildTemperatureText()

        /**
         * Gives "max / min" from the daily point, or null when there is no point, which hides the
         * temperature view.
         */
        private fun buildTemperatureText(): CharSequence? {
            val point = this.point ?: return null
            return "${WeatherProvider.temperatureText(point.temperatureMax)} / " +
                    "${WeatherProvider.temperatureText(point.temperatureMin)}"
        }

        override val viewType: Int
            get() = R.layout.tile_calendar_header

        /**
         * Identity is the day. Contents compare the prepared strings, so a header for the same day
         * is rebound when its relative time or temperature text changes.
         */
        override fun isSameItem(other: SheetItem): Boolean =
            other is HeaderItem && day == other.day

        override fun areContentsTheSame(other: SheetItem): Boolean {
            require(other is HeaderItem)
            return dateText == other.dateText && relativeTime == other.relativeTime
                    && temperature == other.temperature
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HeaderItem) return false
            return day == other.day
        }

        override fun hashCode(): Int {
            return day.hashCode()
        }
    }

    /**
     * One row per event, or one per shown day of a multi-day event. For a single-day event, the
     * defaults give its begin time and title, and unless it is all-day, its start and end times.
     */
    class EventItem(
        private val component: AppComponent, private val event: CalendarEvent,
        val startMillis: Long = event.beginTime, val title: String? = event.title,
        startTime: Long? = if (!event.allDay) event.beginTime else null,
        endTime: Long? = if (!event.allDay) event.endTime else null)
        : SheetItem(startMillis, ItemType.EVENT) {

        val color = event.color
        /**
         * Must stay above details: buildDetails reads hasTime while details is being initialized,
         * and Kotlin initializes properties in declaration order.
         */
        private val hasTime = startTime != null || endTime != null
        val details = buildDetails(event.location, startTime, endTime)

        init {
            // The created instance is not kept.
            ColorIconDrawable(component.context, color)
        }

        /**
         * Without times, returns the location, or null if it is blank. With times, it builds
         * "start - end • relative time", leaving out the null parts, then adds the location on a
         * new line. Example: the last day of a timed multi-day event has only an end time, so the
         * text starts with " - end".
         */
        private fun buildDetails(description: String, startTime: Long?, endTime: Long?): String? {
            val isDescriptionSet = description.isNotBlank()
            if (!hasTime) return if (isDescriptionSet) description else null
            return buildString {
                val dateFormatter = component.clockPresenter
                startTime?.let { append(dateFormatter.formatTime(it)) }
                endTime?.let { append(" - ").append(dateFormatter.formatTime(it)) }
                startTime?.let {
                    val relativeTime =
                        RelativeTimeText(component.context, it)
                    append(" • ").append(relativeTime.text())
                }
                if (isDescriptionSet) {
                    append('\n').append(description)
                }
            }
        }

        override val viewType: Int
            get() = R.layout.tile_calendar_event

        /**
         * Within a day, rows without times come first (false sorts before true), then rows by
         * startMillis, then by eventId, so distinct events on one day never compare equal.
         */
        override fun compareTo(other: SheetItem): Int {
            val compareTo = super.compareTo(other)
            if (compareTo != 0) return compareTo
            require(other is EventItem)

            val hasTimeCompare = hasTime.compareTo(other.hasTime)
            if (hasTimeCompare != 0) return hasTimeCompare

            val startTimeCompare =
                startMillis.compareTo(other.startMillis)
            if (startTimeCompare != 0) return startTimeCompare

            return event.eventId
                .compareTo(other.event.eventId)
        }

        /**
         * Identity is eventId, so each day's entry of a multi-day event counts as the same item as
         * the others.
         */
        override fun isSameItem(other: SheetItem): Boolean =
            other is EventItem && event.eventId == other.event.eventId

        /**
         * Contents compare only title and details, not color.
         */
        override fun areContentsTheSame(other: SheetItem): Boolean {
            require(other is EventItem)
            return title == other.title && details == other.details
        }

        fun openEvent(context: Context, view: View) {
            event.openInCalendar(context, view)
        }
    }

    /**
     * Tiles are submitted once, when the holder is created, from hourlyItems as it is at that
     * moment; bindItem does nothing.
     */
    inner class HourlyViewHolder(view: View) : ItemHolder<HourlyItem>(view) {
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view_hourly)

        init {
            recyclerView.adapter = TileAdapter(R.layout.weather_tile_hourly, calendarData.weatherSource).apply {
                submitList(hourlyItems)
            }
        }

        override fun bindItem(item: HourlyItem) { }
    }

    inner class EventViewHolder(view: View) : ItemHolder<EventItem>(view) {
        private val titleView: TextView = itemView.findViewById(R.id.header_text_view)
        private val detailView: TextView = itemView.findViewById(R.id.content_text_view)
        private val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)

        /**
         * Hides the detail line when details is null or empty, and tints the icon with the event
         * color, or with accentColor when the color is 0. The click listener is set again on each
         * bind, so it opens the event that is currently bound.
         */
        override fun bindItem(item: EventItem) {
            titleView.text = item.title
            val details = item.details
            if (!details.isNullOrEmpty()) {
                detailView.visibility = View.VISIBLE
                detailView.text = details
            } else {
                detailView.visibility = View.GONE
            }
            itemView.setOnClickListener {
                item.openEvent(itemView.context, it)
            }
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(
                if (item.color != 0) item.color else accentColor))
        }
    }

    inner class HeaderViewHolder(view: View) : ItemHolder<HeaderItem>(view) {
        private val dateView: TextView = itemView.findViewById(R.id.date_text_view)
        private val timeUntilView: TextView = itemView.findViewById(R.id.time_until_text_view)
        private val temperatureView: TextView = itemView.findViewById(R.id.temperature_text_view)
        private val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)

        init {
            // The handler receives the bound HeaderItem and opens the calendar at that header's
            // time.
            setClickHandler(this, itemView) { view: View, item: HeaderItem ->
                LauncherUtil.startActivityWithSourceBounds(itemView.context,
                    dataSource.calendarIntents.buildViewTimeIntent(item.timeMillis),
                    ViewAnimations.getSourceBounds(view), LaunchOptionsUtil.fromView(view))
            }
        }

        override fun bindItem(item: HeaderItem) {
            dateView.text = item.dateText
            timeUntilView.text = item.relativeTime
            val temperature = item.temperature
            if (!temperature.isNullOrEmpty()) {
                temperatureView.visibility = View.VISIBLE
                temperatureView.text = temperature
            } else {
                temperatureView.visibility = View.GONE
            }
            // The icon is hidden when there was no daily point or the point had no icon.
            iconView.visibility = if (item.icon == null) View.GONE
            else View.VISIBLE
            iconView.setImageDrawable(item.icon)
        }
    }

    inner class ButtonViewHolder(view: View) : ItemHolder<ButtonItem>(view) {
        private val titleView: TextView = itemView.findViewById(R.id.header_text_view)
        /**
         * Nullable: when the inflated layout has no such view, the subtitle step in bindItem is
         * skipped.
         */
        private val subtitleView: TextView? = itemView.findViewById(R.id.content_text_view)
        private val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)

        init {
            // A tap calls the item's own onClick with the tapped view, which the launch actions
            // use for source bounds.
            setClickHandler(this, itemView) { view: View, item: ButtonItem ->
                item.onClick(view)
            }
        }

        /**
         * The title and subtitle views are hidden when their text is null or empty, as with the
         * expand-less button, whose title id is 0.
         */
        override fun bindItem(item: ButtonItem) {
            val title = item.title
            if (!title.isNullOrEmpty()) {
                titleView.visibility = View.VISIBLE
                titleView.text = title
            } else {
                titleView.visibility = View.GONE
            }
            subtitleView?.let { subtitleView ->
                val subtitle = item.subtitle
                if (!subtitle.isNullOrEmpty()) {
                    subtitleView.visibility = View.VISIBLE
                    subtitleView.text = subtitle
                } else {
                    subtitleView.visibility = View.GONE
                }
            }
            iconView.setImageDrawable(item.icon)
        }
    }
}
