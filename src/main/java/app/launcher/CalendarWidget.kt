/*
 * Tracks which calendar events count as current at a given time and calls callback.publishInfo()
 * whenever that result changes. updateEventCache queries events from now to two days ahead on the
 * IO dispatcher into events, and refreshCurrentEvent turns them into a TimeRangeLabel held in
 * cache. Clock ticks recheck that list, and a new query runs after nextRefreshTime, on calendar
 * provider broadcasts, on a change to the calendar filter preference and after a READ_CALENDAR
 * permission result. The constructor registers every listener and the receiver, and stop() must be
 * called to unregister them.
 */
package app.launcher

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.provider.CalendarContract
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.imported.ClockPresenter
import dralalio.launcher.util.PermissionResult
import dralalio.launcher.util.truncateToDay
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * events, cache and nextRefreshTime are written from the init block, from coroutines launched on
 * host and from listener callbacks.
 */
internal class CalendarWidget(
    private val callback: AtAGlancePresenter,
    private val host: LauncherCore) : BroadcastReceiver(),
    HomeActionDispatcher.ActivityListener,
    ClockPresenter.TimeChangeListener,
    PurchaseCallbacks,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val context
        get() = host.context
    private val calendarIntents = host.calendarIntents

    /**
     * Epoch millis after which a clock tick runs a new query instead of a recheck; it stays 0
     * until the first query finishes.
     */
    private var nextRefreshTime = 0L
    /**
     * Null while no event is current; onTimeChanged ignores ticks while it is null.
     */
    private var cache: TimeRangeLabel? = null
    /**
     * Keeps registration and unregistration strictly alternating, because unregistering a receiver
     * that is not registered throws.
     */
    private var receiverRegistered = false
    /**
     * Matches only content URIs of the calendar authority, so changes in other providers do not
     * start a query.
     */
    private val providerFilter = IntentFilter(Intent.ACTION_PROVIDER_CHANGED).apply {
        addDataScheme("content")
        addDataAuthority(CalendarContract.AUTHORITY, null)
    }
    private var events = listOf<CalendarEvent2>()

    init {
        val clockPresenter = host.clockPresenter
        clockPresenter.getTimeFormat() // called for its side effect

        host.preferences.registerOnSharedPreferenceChangeListener(this)
        host.eventBus.addActivityListener(this)
        clockPresenter.addListener(this)
        // The receiver is registered before the first query, so a provider change during that
        // query still causes another one.
        registerReceiver()
        updateEventCache()
    }

    private fun registerReceiver() {
        if (!receiverRegistered) {
            context.registerReceiver(this, providerFilter)
            receiverRegistered = true
        }
    }

    private fun unregisterReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

    /**
     * Moves the start of an event earlier while leaving its end alone; a timed event beginning at
     * 15:00 becomes current at 03:00.
     */
    inner class EventSpan(val event: CalendarEvent2) {
        val start: Long
        val end: Long
        init {
            // all-day events count from 6 hours before they begin, others from 12 hours before
            if (event.allDay) {
                start = event.beginTime - 21600000L
                end = event.endTime
            }
            else {
                start = event.beginTime - 43200000L
                end = event.endTime
            }
        }
    }

    private fun refreshCurrentEvent(time: Long) {
        val oldEvent = cache
        val newEvent = findCurrentEvent(events, time)
        // Publishing happens only when the new label differs from the old one by !=, so repeated
        // ticks with the same result stay quiet.
        if (oldEvent != newEvent) {
            cache = newEvent
            callback.publishInfo()
        }
    }

    private fun findCurrentEvent(list: List<CalendarEvent2>, time: Long): TimeRangeLabel? {
        if (list.isEmpty())
            return null

        val currentEvents = ArrayList<CalendarEvent2>()
        // earliest start, end or begin time that is not before the given time
        var minTime = Long.MAX_VALUE
        for (span in list.map { EventSpan(it) }) {
            // An event is current when its widened start is at or before time and its end is after
            // it.
            if (span.start <= time && span.end > time) {
                currentEvents.add(span.event)
            }
            // Example: at 10:00 with a timed event from 14:00 to 15:00, the start 02:00 is
            // skipped, the end gives 15:00 and the begin time gives 14:00, so minTime is 14:00.
            if (time <= span.start && minTime > span.start) {
                minTime = span.start
            }
            if (time <= span.end && minTime > span.end) {
                minTime = span.end
            }
            if (time <= span.event.beginTime && minTime > span.event.beginTime) {
                minTime = span.event.beginTime
            }
        }
        // With no current event the result is null, whatever minTime became.
        return if (currentEvents.isEmpty()) {
            null
        } else {
            TimeRangeLabel(context, host.clockPresenter, currentEvents, minTime)
        }
    }

    private fun updateEventCache() {
        val permissionManager = host.permissionManager
        // Without permission, no query is made, and events and cache keep their previous
        // values.
        if (!permissionManager.hasCalendarPermission()) {
            host.sesameManager.showPrompt(PromptKind.GRANT_CALENDAR_PERMISSION, this)
            return
        }
        host.launch {
            val calendar = Calendar.getInstance()
            val startMillis = calendar.timeInMillis
            // The query covers now to now plus two days, and the next refresh is set one day
            // ahead.
            calendar.add(Calendar.DATE, 1)
            nextRefreshTime = calendar.timeInMillis
            calendar.add(Calendar.DATE, 1)
            val endMillis = calendar.timeInMillis

            events = withContext(Dispatchers.IO) {
                calendarIntents.getEventsInRange(startMillis, endMillis)
            }
            // If any event has a span count, the next refresh moves to the start of the next day.
            if (events.any { it.spanCount != 0 }) {
                // Example: a query at 15:30 moves the next refresh from 15:30 tomorrow to midnight
                // tonight.
                calendar.timeInMillis = startMillis
                calendar.truncateToDay()
                calendar.add(Calendar.DATE, 1)
                nextRefreshTime = calendar.timeInMillis
            }

            // The check uses the time the query started, not the time it finished.
            refreshCurrentEvent(startMillis)
        }
    }

    fun getCurrentEvent(): TimeRangeLabel? {
        return cache
    }

    // TimeChangeListener
    override fun onTimeChanged(time: Long) {
        cache?.let { cache ->
            if (time >= cache.timestamp) {
                // The comparison is strict, so a tick exactly at nextRefreshTime only rechecks.
                if (time > nextRefreshTime) {
                    updateEventCache()
                }
                else {
                    refreshCurrentEvent(time)
                }
            }
        }
    }

    /**
     * Undoes each registration made in init.
     */
    fun stop() {
        host.preferences.unregisterOnSharedPreferenceChangeListener(this)
        host.eventBus.removeActivityListener(this)
        host.clockPresenter.removeListener(this)
        unregisterReceiver()
    }

    override fun resolve(context: AnswerButton.AnswerButtonContext): AnswerButton {
        // Any other prompt kind throws IllegalArgumentException.
        require(context.settings.promptKind == PromptKind.GRANT_CALENDAR_PERMISSION)
        return AnswerButton(
            context,
            R.string.dialog_permission_required_calendar_appointments,
            buttonRes = R.string.button_grant_permission,
            iconRes = R.drawable.ic_event_24dp,
            clickListener = { _, _ ->
                host.launch {
                    val result = host.permissionManager.requestPermission(
                        Manifest.permission.READ_CALENDAR)
                    // Any result other than GRANTED opens the calendar options instead.
                    if (result != PermissionResult.GRANTED) {
                        calendarIntents.showCalendarOptions()
                    }
                }
            }
        )
    }

    /**
     * Returns true only for READ_CALENDAR results, so other permission results pass to other
     * listeners.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String,
                                    granted: Boolean): Boolean {
        if (permission != Manifest.permission.READ_CALENDAR)
            return false

        host.sesameManager.showPrompt(PromptKind.GRANT_CALENDAR_PERMISSION, this)
        // If permission is still missing, updateEventCache shows the prompt again and skips the
        // query.
        updateEventCache()
        return true
    }

    override fun accepts(kind: PromptKind): Boolean {
        require(kind == PromptKind.GRANT_CALENDAR_PERMISSION)
        // The prompt is accepted only for pro users who turned on calendar events (off by default)
        // and have not granted the permission.
        return host.purchaseModel.getState().isPro &&
                host.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) &&
                !host.permissionManager.hasCalendarPermission()
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent is allowed and also leads to a query.
        require(intent == null || intent.action == Intent.ACTION_PROVIDER_CHANGED)
        updateEventCache()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only the calendar filter key causes a query; other keys are ignored.
        when(key) {
            "dralalio.launcher.key.CALENDAR_ID_FILTER" -> {
                updateEventCache()
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Activity results are never consumed here.
        return false
    }

    companion object
}
