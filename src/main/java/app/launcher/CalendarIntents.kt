/*
 * Reads the device calendar through CalendarContract and drives the launcher's calendar dialogs:
 * onboarding, agenda, the calendar filter and the home-events options. Queries pass through
 * queryResolver, which turns a SecurityException into null, so each reader returns an empty list
 * when READ_CALENDAR is missing. The calendar filter is one comma-separated preference of excluded
 * calendar IDs: the filter dialog writes it and every instance query turns it into a NOT IN
 * clause. Onboarding flag 1 gates the purchase-driven prompt, and flag 2, set only after the
 * permission is granted, switches showCalendarPrompt from onboarding to the agenda model.
 */
package app.launcher

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.BaseColumns
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Instances
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.dialog.ItemSelectionDialog
import dralalio.launcher.util.PermissionResult
import dralalio.launcher.util.getJulianDay
import dralalio.launcher.util.truncateToDay
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class CalendarIntents(private val app: SaveSystemComponent) : PurchaseModel.PurchaseListener, PurchaseCallbacks {

  private val context = app.context

  init {
    // Registers this object for purchase changes, so onPurchaseStatusChanged can run from here on
    // without a separate call.
    app.purchaseModel.addPurchaseListener(this, shouldTriggerUpdate = true)
  }

  override fun onPurchaseStatusChanged(status: PurchaseModel.PurchaseStatus) {
    // The status argument is not read; only onboarding flag 1 decides whether the prompt is shown,
    // and accepts applies the same check.
    if (app.onboardingFlags.isEnabled(1L)) {
      app.sesameManager.show(PromptKind.PRO_ONBOARDING_CALENDAR, this)
    }
  }

  override fun accepts(kind: PromptKind): Boolean {
    return app.onboardingFlags.isEnabled(1L)
  }

  fun showCalendarFilterSelection() {
    app.launch {
      // The request suspends until the user answers, so the query and dialog below run only after
      // a result arrives.
      val result = app.permissionManager.requestPermission(android.Manifest.permission.READ_CALENDAR)
      when (result) {
        PermissionResult.GRANTED -> {
          // The calendar query runs on the IO dispatcher, and the dialog is then shown back on the
          // context of the launch.
          val eventSources = withContext(Dispatchers.IO) {
            getEventsFromCalendars()
          }
          showCalendarFilterDialog(eventSources)
        }
        // A permanent denial leads to the settings dialog; any other non-granted result ends
        // silently.
        PermissionResult.DENIED_FOREVER -> requestCalendarPermission()
        else -> return@launch
      }
    }
  }

  fun showCalendarPrompt(weatherProvider: WeatherProvider?) {
    // Permission is read once here and passed on to CalendarDialogModel, which gets a callback
    // that hands its finished dialog to the dialog manager.
    val calPermGranted = app.permissionManager.hasCalendarPermission()
    // The onboarding dialog is shown until flag 2 is set, or when there is neither calendar
    // permission nor a weather provider. Otherwise the agenda dialog model is built.
    if (!app.onboardingFlags.isEnabled(2L) ||
      !(calPermGranted || weatherProvider != null)
    ) {
      showCalendarOnboardingDialog()
    } else CalendarDialogModel(app, this, weatherProvider, calPermGranted) { app.dialogManager.show(it) }
  }

  // Explains the agenda with two preview events and asks for the calendar permission.
  private fun showCalendarOnboardingDialog() {
    app.dialogManager.show(
      ConfigurableDialogItem(app, false) {
        setTitle(R.string.calendar_dialog_title)
        setMessage(R.string.pref_calendar_agenda_launch_tip_short)
        setTheme(R.layout.dialog_content_calendar_agenda) { scope, view ->
          val previewEvents = getPreviewEvents()
          val firstEventView = view.findViewById<View>(R.id.event_1)
          val secondEventView = view.findViewById<View>(R.id.event_2)
          // Index 0 and 1 are safe because getPreviewEvents always returns exactly two events.
          EventPreviewHolder(firstEventView).bind(CalendarSheetAdapter.EventItem(app, previewEvents[0]))
          EventPreviewHolder(secondEventView).bind(CalendarSheetAdapter.EventItem(app, previewEvents[1]))
          // Both rows start invisible and fade to full opacity in the dialog's scope, so the
          // preview appears once the layout is bound.
          firstEventView.alpha = 0f
          secondEventView.alpha = 0f
          scope.launch {
            firstEventView.animate().alpha(1f)
            secondEventView.animate().alpha(1f)
          }
        }
        setPositiveButton(R.string.button_okay) { dialog, _ ->
          dialog.launch {
            when (dialog.core.permissionManager.requestPermission(android.Manifest.permission.READ_CALENDAR)) {
              PermissionResult.GRANTED -> {
                // Flag 2 is set only once permission is granted. After that, showCalendarPrompt
                // opens the agenda instead of this onboarding dialog.
                dialog.core.onboardingFlags.enable(2L)
                dialog.core.atAGlancePresenter.refreshWidgets()
                dialog.onBackPressed()
              }
              // After a permanent denial, the settings dialog is shown and this one closes; any
              // other result leaves the onboarding dialog open for another try.
              PermissionResult.DENIED_FOREVER -> {
                requestCalendarPermission()
                dialog.onBackPressed()
              }
              else -> {}
            }
          }
        }
        setNeutral(R.string.button_cancel) { dialog, _ -> dialog.onBackPressed() }
      },
    )
  }

  fun showCalendarOptions() {
    // The feature defaults to off when the preference has never been written.
    val enabled = app.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
    val isPro = app.purchaseModel.getState().isPro
    val item = CalendarManager(context, app, this).homeEventsDialog(isPro, enabled)
    val dialog = ConfigurableDialogItem(app, false, item)
    app.dialogManager.show(dialog)
  }

  /**
   * One row of the Calendars table; name and account can be null because the cursor may hold null
   * strings.
   */
  data class EventSource(val id: Long, val name: String?, val accountName: String?, val color: Int)

  private fun persistCalendarFilter(ids: List<Long>) {
    /**
     * Example: excluded IDs [3, 7] are stored as "3,7", and an empty list is stored as "", which
     * loadCalendarFilter reads as no filter.
     */
    val newVal = ids.joinToString(",")
    app.preferences.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", newVal).apply()
  }

  private fun loadCalendarFilter() = app.preferences.getString("dralalio.launcher.key.CALENDAR_ID_FILTER", "")
    ?.takeUnless { it.isEmpty() }?.let { filterString ->
      try {
        // A single unparsable entry discards the whole filter, so every calendar is shown again.
        filterString.split(",").map(String::toLong)
      } catch (e: NumberFormatException) {
        emptyList<Long>()
      }
    } ?: emptyList()

  // Excludes the calendars stored in the filter.
  private fun buildCalendarFilterClause(baseClause: String?): String? = loadCalendarFilter()
    .takeIf(List<Long>::isNotEmpty)?.let {
      // Example: a base clause B and filter [3, 7] give "B AND calendar_id NOT IN (3,7)"; a null
      // or empty base gives only the NOT IN part, and an empty filter returns the base unchanged.
      val ids = it.joinToString(",")
      val clause =
        StringBuilder().apply {
          if (!baseClause.isNullOrEmpty()) {
            append(baseClause)
            append(" AND ")
          }
          append(CalendarContract.Instances.CALENDAR_ID)
          append(" NOT IN (")
          append(ids)
          append(")")
        }
      clause.toString()
    } ?: baseClause

  private fun buildInstancesUri(min: Long, max: Long) = CalendarContract.Instances.CONTENT_URI
    .buildUpon().apply {
      // The Instances URI requires the begin and end millis as two path segments; the provider
      // expands recurring events into one row per occurrence in that range.
      ContentUris.appendId(this, min)
      ContentUris.appendId(this, max)
    }.build()

  private fun getEventsFromCalendars(): List<EventSource> {
    val list = mutableListOf<EventSource>()
    val uri = CalendarContract.Calendars.CONTENT_URI
      .buildUpon().build()
    // Sorting by account, then display name, then ID keeps calendars of one account together in
    // the dialog, in a stable order.
    val sortClause = "${CalendarContract.Calendars.ACCOUNT_NAME} ASC, " +
      "${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} ASC, ${BaseColumns._ID} ASC"

    return queryResolver(uri, calendarProjection, null, sortClause)?.use { cursor ->
      val calendarIdColumn = cursor.getColumnIndex(BaseColumns._ID)
      val calendarNameColumn = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
      val accountNameColumn = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
      val colorColumn = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR)

      while (cursor.moveToNext()) {
        list += EventSource(cursor.getLong(calendarIdColumn), cursor.getString(calendarNameColumn), cursor.getString(accountNameColumn), cursor.getInt(colorColumn))
      }
      list
    } ?: list
  }

  /**
   * Offset from UTC in milliseconds at the given instant, daylight saving included; each query
   * computes it once from its start time and gives it to all of its events.
   */
  private fun getTimeZoneOffset(time: Long) = TimeZone.getDefault().getOffset(time)

  private fun showCalendarFilterDialog(events: List<EventSource>) {
    if (events.isEmpty()) {
      app.dialogManager.show(ConfigurableDialogItem(app) { setMessage(R.string.settings_calendar_no_calendars) })
      return
    }

    val eventIds = events.map { it.id }
    // Checked boxes are the calendars currently shown, that is every calendar not in the exclusion
    // filter.
    val checkedIds = eventIds - loadCalendarFilter()

    app.dialogManager.show(
      ItemSelectionDialog<Int>(app) {
        setTitleRes(R.string.settings_calendar_filter_dialog_title)
        // Example: IDs [1, 2, 3] with filter [2] start as checked, unchecked, checked; if the user
        // also unchecks 3, "2,3" is saved. The filter is rebuilt only from calendars listed now,
        // so IDs of removed calendars are dropped.
        multiChoiceItems(
          events.map { context.getString(R.string.settings_calendar_item_display_name, it.name, it.accountName) },
          eventIds.map { it in checkedIds },
        ) { checked ->
          persistCalendarFilter(eventIds.filterIndexed { index, _ -> !checked[index] })
        }
      },
    )
  }

  private fun queryResolver(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    sortBy: String?,
  ) = try {
    // ContentResolver.query may return null as well, so callers handle both cases with the same
    // fallback.
    context.contentResolver.query(uri, projection, selection, null, sortBy)
  } catch (e: SecurityException) {
    null
  }

  private fun queryEvents(uri: Uri, selection: String?, fromTime: Long): List<CalendarEvent> {
    val list = mutableListOf<CalendarEvent>()
    // The offset is taken once at fromTime, so events after a daylight saving change in the range
    // still carry this offset.
    val tz = getTimeZoneOffset(fromTime)

    return queryResolver(uri, eventProjection, selection, "${Instances.BEGIN} ASC, ${Instances.EVENT_ID} ASC")?.use { cursor ->

      val eventIdColumn = cursor.getColumnIndex(Instances.EVENT_ID)
      val eventNameColumn = cursor.getColumnIndex(Instances.TITLE)
      val eventStartColumn = cursor.getColumnIndex(Instances.BEGIN)
      val eventEndColumn = cursor.getColumnIndex(Instances.END)
      val eventStartJulianDayColumn = cursor.getColumnIndex(Instances.START_DAY)
      val eventEndJulianDayColumn = cursor.getColumnIndex(Instances.END_DAY)
      val eventIsFullDayColumn = cursor.getColumnIndex(Instances.ALL_DAY)
      val eventLocationColumn = cursor.getColumnIndex(Instances.EVENT_LOCATION)
      val eventColorColumn = cursor.getColumnIndex(Instances.DISPLAY_COLOR)

      while (cursor.moveToNext()) {

        val eventId = cursor.getLong(eventIdColumn)
        val eventTitle = cursor.getString(eventNameColumn) ?: ""
        val eventStartTime = cursor.getLong(eventStartColumn)
        val eventEndTime = cursor.getLong(eventEndColumn)
        val eventStartJulianDay = cursor.getInt(eventStartJulianDayColumn)
        val eventEndJulianDay = cursor.getInt(eventEndJulianDayColumn)
        val isEventAllDay = cursor.getInt(eventIsFullDayColumn) != 0
        val eventLocation = cursor.getString(eventLocationColumn) ?: ""
        val eventColor = cursor.getInt(eventColorColumn)

        // Rows are dropped when their title is blank, or when an equal CalendarEvent, by its
        // equals, is already in the list.
        CalendarEvent(
          eventId,
          eventTitle,
          eventStartTime,
          eventEndTime,
          eventStartJulianDay,
          eventEndJulianDay,
          isEventAllDay,
          eventLocation,
          eventColor,
          tz,
        ).also { calendarEvent ->
          val shouldAddEvent =
            !list.contains(calendarEvent) && !calendarEvent.title.isBlank()
          if (shouldAddEvent) {
            list += calendarEvent
          }
        }
      }
      list
    } ?: list
  }

  private fun queryAgendaEvents(uri: Uri, selection: String?, fromTime: Long): List<CalendarEvent2> {
    val list = mutableListOf<CalendarEvent2>()
    val tz = getTimeZoneOffset(fromTime)

    // The Julian day of fromTime is what the sort clause below compares against.
    val eventJday =
      Calendar.getInstance().apply {
        timeInMillis = fromTime
      }.getJulianDay()

    // Events of the given day come first.
    val sortByClause =
      String.format(
        Locale.ROOT,
        "${Instances.START_DAY} = %d DESC, ${Instances.END_DAY} = %d DESC, " +
          "${Instances.START_DAY} ASC, ${Instances.ALL_DAY} ASC, ${Instances.BEGIN} ASC,  ${Instances.EVENT_ID} ASC",
        eventJday,
        eventJday,
      )

    // Example: for day J, instances starting on J come first, then those ending on J, then the
    // rest by start day; within a start day, timed events (ALL_DAY 0) come before all-day ones,
    // then by begin time and event ID.
    return queryResolver(uri, instanceProjection, selection, sortByClause)?.use { cursor ->
      val eventIdColumn = cursor.getColumnIndex(Instances.EVENT_ID)
      val eventNameColumn = cursor.getColumnIndex(Instances.TITLE)
      val eventStartColumn = cursor.getColumnIndex(Instances.BEGIN)
      val eventEndColumn = cursor.getColumnIndex(Instances.END)
      val eventStartJulianDayColumn = cursor.getColumnIndex(Instances.START_DAY)
      val eventEndJulianDayColumn = cursor.getColumnIndex(Instances.END_DAY)
      val isEventAllDayColumn = cursor.getColumnIndex(Instances.ALL_DAY)

      while (cursor.moveToNext()) {
        val eventId = cursor.getLong(eventIdColumn)
        val eventTitle = cursor.getString(eventNameColumn) ?: ""
        val eventStartTime = cursor.getLong(eventStartColumn)
        val eventEndTime = cursor.getLong(eventEndColumn)
        val eventStartJulianDay = cursor.getInt(eventStartJulianDayColumn)
        val eventEndJulianDay = cursor.getInt(eventEndJulianDayColumn)
        val isAllDayEvent = cursor.getInt(isEventAllDayColumn) != 0

        CalendarEvent2(
          eventId,
          eventTitle,
          eventStartTime,
          eventEndTime,
          eventStartJulianDay,
          eventEndJulianDay,
          isAllDayEvent,
          tz,
        ).also { currentEvent ->
          val eventExists = list.contains(currentEvent)
          val titleBlank = currentEvent.title.isBlank()
          // Same filtering as queryEvents: duplicates by equals and blank titles are skipped.
          if (!eventExists && !titleBlank) {
            list += currentEvent
          }
        }
      }
      list
    } ?: list
  }

  fun getEventsInRange(from: Long, to: Long): List<CalendarEvent2> {
    // Instances the user has declined are left out, together with any calendars in the exclusion
    // filter.
    val selection = buildCalendarFilterClause("${Instances.SELF_ATTENDEE_STATUS} != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}")
    return queryAgendaEvents(buildInstancesUri(from, to), selection, from)
  }

  fun getAgendaEvents(daysAhead: Int): List<CalendarEvent> {
    val cal = Calendar.getInstance()
    val timeBegin = cal.timeInMillis

    // The end of the range is daysAhead days from now passed through truncateToDay; one
    // millisecond is taken off below so the range stops just before that instant.
    cal.add(Calendar.DAY_OF_MONTH, daysAhead)
    cal.truncateToDay()

    val uri = buildInstancesUri(timeBegin, cal.timeInMillis - 1)
    // Unlike getEventsInRange, this query keeps declined instances and applies only the calendar
    // filter.
    val filter = buildCalendarFilterClause(null)
    return queryEvents(uri, filter, timeBegin)
  }

  fun getPreviewEvents(): List<CalendarEvent> {
    val context = app.context

    val cal = Calendar.getInstance()
    val jDay = cal.getJulianDay()
    val beginTime = cal.timeInMillis
    val tz = getTimeZoneOffset(beginTime)

    // Hour and minute are set, but seconds and millis stay as read from the current time.
    cal.set(Calendar.HOUR_OF_DAY, 22)
    cal.set(Calendar.MINUTE, 30)
    val dTStart = cal.timeInMillis

    // Calendar is lenient by default, so hour 24 rolls over to midnight at the start of the next
    // day, making the second preview run from 22:30 to midnight.
    cal.set(Calendar.HOUR_OF_DAY, 24)
    cal.set(Calendar.MINUTE, 0)
    val dTEnd = cal.timeInMillis

    val event1Title = context.getString(R.string.calendar_preview_event_birthday)
    val event1Color = ContextCompat.getColor(context, R.color.niagara_light_blue)

    val event2Title = context.getString(R.string.calendar_preview_event_movie_night)
    val event2Color = ContextCompat.getColor(context, R.color.niagara_mid_blue)

    // The first preview is an all-day event whose begin and end are both now; both events use
    // today's Julian day for their start and end days.
    return listOf(
      CalendarEvent(0, event1Title, beginTime, beginTime, jDay, jDay, true, "", event1Color, tz),
      CalendarEvent(1, event2Title, dTStart, dTEnd, jDay, jDay, false, "", event2Color, tz),
    )
  }

  fun requestCalendarPermission() {
    app.permissionManager
      .showPermissionDeniedForeverDialog(
        app,
        android.Manifest.permission.READ_CALENDAR,
        R.string.dialog_permission_required_calendar_appointments,
        )
  }

  /**
   * An ACTION_VIEW intent on CalendarContract's time path with the millis appended asks a calendar
   * app to open at that time; the default is now.
   */
  fun buildViewTimeIntent(time: Long = Calendar.getInstance().timeInMillis) = Intent(Intent.ACTION_VIEW)
    .setData(
      CalendarContract.CONTENT_URI
        .buildUpon()
        .apply {
          appendPath("time")
          ContentUris.appendId(this, time)
        }
        .build(),
    )

  /**
   * The button shows the home-events explanation and opens the options dialog from
   * showCalendarOptions.
   */
  override fun resolve(host: AnswerButton.AnswerButtonContext) = AnswerButton(
    host,
    R.string.pref_calendar_home_events_explanation,
    iconRes = R.drawable.ic_event_24dp,
    buttonRes = R.string.button_more,
  ) { _, _ -> showCalendarOptions() }

  companion object {
    /**
     * Only the columns read by getEventsFromCalendars.
     */
    private val calendarProjection =
      arrayOf(
        BaseColumns._ID,
        Calendars.CALENDAR_DISPLAY_NAME,
        Calendars.CALENDAR_COLOR,
        Calendars.ACCOUNT_NAME,
      )

    /**
     * The columns read by queryAgendaEvents; it has no location or color.
     */
    private val instanceProjection =
      arrayOf(
        Instances.EVENT_ID,
        Instances.TITLE,
        Instances.BEGIN,
        Instances.END,
        Instances.START_DAY,
        Instances.END_DAY,
        Instances.ALL_DAY,
      )

    /**
     * The instance columns plus calendar ID, location and display color, used by queryEvents.
     */
    private val eventProjection =
      arrayOf(
        Instances.EVENT_ID,
        Instances.TITLE,
        Instances.BEGIN,
        Instances.END,
        Instances.START_DAY,
        Instances.END_DAY,
        Instances.ALL_DAY,
        Instances.CALENDAR_ID,
        Instances.EVENT_LOCATION,
        Instances.DISPLAY_COLOR,
      )
  }
}

/** One checkbox for each label, checked as given; on confirm, the listener gets every box's state. */
private fun ItemSelectionDialog<Int>.ItemSelectionBuilder.multiChoiceItems(
  labels: List<CharSequence>,
  checked: List<Boolean>,
  listener: (List<Boolean>) -> Unit,
) {
  // Each checkbox takes its list index as its ID, so labels and checked must have the same length.
  labels.forEachIndexed { index, label -> addCheckbox(index, title = label, enabled = checked[index]) }
  // The listener receives one Boolean per label, in label order: true when that index is among the
  // selected IDs.
  setSelectionListener { ids -> listener(labels.indices.map { it in ids }) }
}
