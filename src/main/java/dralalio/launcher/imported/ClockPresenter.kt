/*
 * Keeps a formatted clock string and a date string up to date for the home screen, and tells
 * registered listeners whenever the time is refreshed. Time-tick, time-set and time-zone
 * broadcasts, plus a content observer on the 12/24-hour system setting, all lead to updateTime.
 * updateTime does nothing unless frames are being delivered. Frame callbacks toggle both the
 * receiver registration (attach/detach) and the active flag. The 12/24-hour content observer is
 * registered once in init and removed only by terminate.
 */
package dralalio.launcher.imported

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan

import app.launcher.HomeActionDispatcher
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.Terminable
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.SdkLevels

import java.text.Format
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ClockPresenter(private val host: AppComponent) : Terminable, HomeActionDispatcher.FrameListener {
    private val context = host.context
    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper; broadcasts
     * and settings changes are delivered there, which keeps all mutable state on one thread.
     */
    private val handler = Handler()
    private val listeners = ArrayList<TimeChangeListener>()
    private val observer: ContentObserver = TimeObserver(handler)
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
                // The calendar is rebuilt in the broadcast's time zone before updateTime stamps
                // the current millis on it, so the displayed hour follows the new zone.
                updateCalendar(intent.getStringExtra(Intent.EXTRA_TIMEZONE))
            }
            updateTime()
        }
    }

    private lateinit var timePattern: CharSequence
    private lateinit var clockPattern: CharSequence
    private lateinit var datePattern: CharSequence
    private lateinit var calendar: Calendar
    /**
     * When set, buildCurrentText shows this hour at minute zero instead of the real time.
     */
    private var hourOverride: Int? = null
    private var showAmPm = false
    private var attached = false
    private var active = false
    private var is24Hour = false

    var currentText: CharSequence = ""
        private set

    /**
     * Order matters: the calendar and patterns must exist before buildCurrentText, and attach must
     * run before registerTimeFormatObserver, which registers only while attached.
     */
    init {
        updateCalendar(null)
        loadFormats()
        attach()
        currentText = buildCurrentText()
        host.addReleasable(this)
        host.eventBus.addFrameListener(this)
        registerTimeFormatObserver()
    }

    fun loadFormats() {
        val preferences = host.preferences
        val locale = Locale.getDefault()
        preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
        is24Hour = DateFormat.is24HourFormat(context)
        showAmPm = false
        // The locale's best pattern has the AM/PM marker and spaces removed, so for example "h:mm
        // a" becomes "h:mm".
        val clockSkeleton = if (is24Hour) "HH:mm" else "h:mm"
        clockPattern = DateFormat.getBestDateTimePattern(locale, clockSkeleton)
            .replace("a", "")
            .replace(" ", "")
        // Used by formatTime; unlike clockPattern it keeps the AM/PM marker in 12-hour mode.
        timePattern = if (is24Hour) "HH:mm" else "h:mm a"
        datePattern = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    private fun buildCurrentText(): CharSequence {
        // Demo mode always shows this fixed string, whatever the calendar holds.
        if (DeviceState.isDemoMode) return "20:27"

        // With an override of 10, the fresh calendar is set to 10:00 today, and clockPattern
        // "h:mm" renders "10:00".
        val clockCalendar = hourOverride?.let {
            Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, it)
                set(Calendar.MINUTE, 0)
            }
        } ?: calendar

        val text = DateFormat.format(clockPattern, clockCalendar)
        if (!showAmPm) return text

        // If appending the styled AM/PM span throws UnsupportedOperationException, the plain time
        // text is returned unchanged.
        return try {
            SpannableStringBuilder().append(text).append(
                "${" "}${DateFormat.format("a", clockCalendar)}",
                TextAppearanceSpan(context, R.style.clockTextAmPm), 0
            )
        } catch (e: UnsupportedOperationException) {
            text
        }
    }

    fun toggleHourOverride() {
        // A second call clears the override. Otherwise the hour is chosen from the newest API
        // level that SdkLevels reports.
        hourOverride = if (hourOverride != null) {
            null
        } else if (SdkLevels.hasApi29) {
            10
        } else if (SdkLevels.hasApi28) {
            9
        } else if (SdkLevels.hasApi26 || SdkLevels.hasApi27) {
            8
        } else if (SdkLevels.hasApi24 || SdkLevels.hasApi25) {
            7
        } else if (SdkLevels.hasApi23) {
            6
        } else {
            5
        }
        updateTime()
    }

    fun addListener(listener: TimeChangeListener) {
        // Duplicate registrations are ignored, so each listener is notified at most once per
        // update.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: TimeChangeListener) {
        listeners.remove(listener)
    }

    fun attach() {
        // The attached flag makes attach and detach idempotent, so the receiver is never
        // registered twice or unregistered when absent.
        if (attached) return

        attached = true
        registerTimeReceiver()
        // A new default-zone calendar is built on every attach, replacing any zone taken from an
        // earlier time-zone broadcast.
        updateCalendar(null)
    }

    fun detach() {
        if (!attached) return

        unregisterTimeReceiver()
        attached = false
    }

    private fun registerTimeReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        context.registerReceiver(receiver, filter, null, handler)
    }

    private fun unregisterTimeReceiver() {
        context.unregisterReceiver(receiver)
    }

    private fun updateCalendar(timeZoneId: String?) {
        calendar = if (timeZoneId != null) {
            Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        } else {
            Calendar.getInstance()
        }
    }

    private fun registerTimeFormatObserver() {
        // Registers only while attached. Because init calls attach just before this, the observer
        // is registered once at construction.
        if (attached) {
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.TIME_12_24),
                true,
                observer
            )
        }
    }

    private fun unregisterObserver() {
        context.contentResolver.unregisterContentObserver(observer)
    }

    private fun updateTime() {
        // While inactive, currentText and the calendar stay frozen and listeners are not called;
        // setActive(true) catches up immediately.
        if (!active) return

        val timeMillis = System.currentTimeMillis()
        calendar.timeInMillis = timeMillis
        currentText = buildCurrentText()
        listeners.forEach { it.onTimeChanged(timeMillis) }
    }

    private fun setActive(value: Boolean) {
        if (active == value) return

        active = value
        if (value) {
            updateTime()
        }
    }

    fun formatTime(timeMillis: Long): CharSequence = DateFormat.format(timePattern, timeMillis)

    /**
     * Returns a new Format on each call. In 12-hour mode it uses a zero-padded hour and has no
     * AM/PM marker.
     */
    fun getTimeFormat(): Format = SimpleDateFormat(if (is24Hour) "HH:mm" else "hh:mm", Locale.getDefault())

    fun formatDate(timeMillis: Long): CharSequence = DateFormat.format(datePattern, timeMillis)

    fun getDateText(): CharSequence = if (DeviceState.isDemoMode) {
        "Thu. Aug 30"
    } else {
        // Uses the shared calendar, so the date reflects the last updateTime or calendar rebuild,
        // not necessarily this instant.
        DateFormat.format(datePattern, calendar)
    }

    /**
     * Called for each frame; attach and setActive return early once already set, so repeated
     * frames cost only two checks.
     */
    override fun onFrame(time: Long) {
        attach()
        setActive(true)
    }

    override fun onFrameEnd() {
        detach()
        setActive(false)
    }

    /**
     * Removes the settings observer and the broadcast receiver. Listeners remain in the list.
     */
    override fun terminate() {
        unregisterObserver()
        detach()
    }

    interface TimeChangeListener {
        fun onTimeChanged(timeMillis: Long)
    }

    private inner class TimeObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            loadFormats()
            updateTime()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            loadFormats()
            updateTime()
        }
    }

    companion object
}
