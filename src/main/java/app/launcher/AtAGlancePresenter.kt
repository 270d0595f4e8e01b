/*
 * Keeps up to three optional widgets (weather, battery and calendar) and gives registered
 * listeners one combined snapshot of their current values. The constructor reads the open-directly
 * flag and subscribes to purchase and preference changes. It then calls refreshWidgets, which
 * creates or releases each widget to match its preference and the pro-support check. When the set
 * of widgets changes, publishInfo rebuilds the AtAGlanceInfo and calls each listener in turn.
 * openCalendar and openWeather send taps to a calendar intent, a calendar prompt or a weather
 * dialog, depending on openCalendarDirectly.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import android.graphics.Rect
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.addNewTaskFlags
import dralalio.launcher.weather.WeatherModel
import dralalio.launcher.weather.WeatherProvider

class AtAGlancePresenter(host: LauncherCore) : PurchaseModel.PurchaseListener, SharedPreferences.OnSharedPreferenceChangeListener  {
   public interface InfoListener {
      fun onInfoChanged()
   }

   private val host: LauncherCore
   private var weatherWidget: WeatherProvider? = null
   private var calendarWidget: CalendarWidget? = null
   private var batteryWidget: BatteryWidget? = null
   /**
    * Starts as an all-null snapshot. Only publishInfo replaces it, so getInfo returns the most
    * recently published values.
    */
   private var info: AtAGlanceInfo
   /**
    * Cached copy of the preference, kept current by onSharedPreferenceChanged so tap handling
    * avoids a preferences read.
    */
   private var openCalendarDirectly: Boolean
   /**
    * Plain list that allows duplicates: a listener added twice is called twice, and removeListener
    * drops one occurrence.
    */
   private val listeners: MutableList<InfoListener> = ArrayList()

   init {
      this.info = AtAGlanceInfo(null, null, null)
      this.host = host
      this.openCalendarDirectly = host.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false)
      // A purchase change re-runs refreshWidgets through onPurchaseStatusChanged.
      host.purchaseModel.addPurchaseListener(this, false)
      // Runs after host and openCalendarDirectly are assigned, because refreshWidgets reads host
      // preferences and host pro status.
      this.refreshWidgets()
      host.preferences.registerOnSharedPreferenceChangeListener(this)
   }

   public override fun onPurchaseStatusChanged(status: PurchaseModel.PurchaseStatus) {
      this.refreshWidgets()
   }

   public fun openCalendar() {
      // In demo mode a calendar tap only resumes the weather widget and opens nothing.
      if (DeviceState.isDemoMode) {
         this.resumeWeather()
      } else {
         // In direct mode every exit returns, so the prompt below is never shown. A missing
         // activity shows an error, and any other exception is reported.
         if (this.openCalendarDirectly) {
            val calendarIntents = this.host.calendarIntents
            val intent = calendarIntents.buildViewTimeIntent()
            intent.addNewTaskFlags()
            val context = this.host.context
            try {
               context.startActivity(intent)
               return
            } catch (activityNotFoundException: ActivityNotFoundException) {
               ErrorReporter.showError(context)
               return
            } catch (exception: Exception) {
               ErrorReporter.reportError(context, exception)
               return
            }
         }

         // Reached only when the calendar is not opened directly. It passes the weather provider,
         // which may be null.
         this.host.calendarIntents.showCalendarPrompt(this.weatherWidget)
      }
   }

   public fun removeListener(listener: InfoListener) {
      this.listeners.remove(listener)
   }

   public fun resumeWeather() {
      // Does nothing while weather is disabled.
      if (this.weatherWidget != null) {
         this.weatherWidget!!.onResume()
      }
   }

   /**
    * With the calendar opened directly, the weather shows in the agenda; otherwise in its own
    * dialog, revealed from the anchor (the tapped weather, in screen coordinates).
    */
   public fun openWeather(anchorRect: Rect) {
      if (this.openCalendarDirectly) {
         this.host.calendarIntents.showCalendarPrompt(this.weatherWidget)
      } else {
         // Returns without showing anything when weather is disabled, so the dialog always gets a
         // provider.
         val weatherWidget = this.weatherWidget ?: return
         this.host.dialogManager.show(WeatherModel(weatherWidget, anchorRect))
      }
   }

   public fun getWeather(): WeatherProvider? {
      return this.weatherWidget
   }

   public fun getInfo(): AtAGlanceInfo {
      return this.info
   }

   /**
    * Takes the current value from each enabled widget and uses null for disabled ones. For
    * example, with only battery enabled the snapshot is (null, state, null). info is replaced
    * before listeners are called, so getInfo inside onInfoChanged returns the new snapshot.
    */
   public fun publishInfo() {
      val weatherProvider = this.weatherWidget
      val preview: WeatherProvider.WeatherPreview?
      if (weatherProvider == null) {
         preview = null
      } else {
         preview = weatherProvider.getPreview()
      }

      val batteryWidget = this.batteryWidget
      val state: BatteryWidget.BatteryState?
      if (batteryWidget == null) {
         state = null
      } else {
         state = batteryWidget.getState()
      }

      val calendarWidget = this.calendarWidget
      val calendarEvent: TimeRangeLabel?
      if (calendarWidget == null) {
         calendarEvent = null
      } else {
         calendarEvent = calendarWidget.getCurrentEvent()
      }

      this.info = AtAGlanceInfo(preview, state, calendarEvent)

      // Listeners are called synchronously while the list is being iterated, so onInfoChanged must
      // not add or remove listeners.
      val iterator = this.listeners.iterator()
      while (iterator.hasNext()) {
         val listener = iterator.next()
         listener.onInfoChanged()
      }
   }

   public fun addListener(listener: InfoListener) {
      this.listeners.add(listener)
   }

   public override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
      // The open-directly key only updates the cached flag, and the three enable keys re-run
      // refreshWidgets. A null key or any other key is ignored.
      if (key != null) {
         when (key) {
            "dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY" -> {
               this.openCalendarDirectly = this.host.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", true)
            }

            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", "dralalio.launcher.key.SHOW_BATTERY", "dralalio.launcher.key.WEATHER_ENABLED" -> {
               this.refreshWidgets()
            }
         }
      }
   }

   public fun refreshWidgets() {
      // When this is false, all three widgets are disabled whatever their preferences say.
      val widgetsEnabled = this.host.proStatusNotifier.isSupported()
      val preferences = this.host.preferences
      val weatherEnabled = preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && widgetsEnabled
      val batteryEnabled = preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false) && widgetsEnabled
      val calendarEnabled = preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) && widgetsEnabled
      // Create or release each widget so it matches its preference; publish only when something changed.
      var changed = false
      // A widget exists exactly when it is enabled. If the state already matches, for example
      // enabled and present, nothing is created or released.
      if (weatherEnabled != (this.weatherWidget != null)) {
         this.weatherWidget = if (weatherEnabled) WeatherProvider(this, this.host) else {
            val oldWidget = this.weatherWidget
            if (oldWidget != null) {
               oldWidget.destroy()
            }

            null
         }
         changed = true
      }

      // Battery computes changed before the swap, which gives the same result as setting it inside
      // the branch as the other two widgets do.
      changed = changed or (batteryEnabled != (this.batteryWidget != null))
      if (batteryEnabled != (this.batteryWidget != null)) {
         this.batteryWidget = if (batteryEnabled) BatteryWidget(this, this.host.eventBus, this.host.context) else {
            val oldWidget = this.batteryWidget
            if (oldWidget != null) {
               oldWidget.release()
            }

            null
         }
      }

      if (calendarEnabled != (this.calendarWidget != null)) {
         this.calendarWidget = if (calendarEnabled) CalendarWidget(this, this.host) else {
            val oldWidget = this.calendarWidget
            if (oldWidget != null) {
               oldWidget.stop()
            }

            null
         }
         changed = true
      }

      // If no widget was added or removed, listeners are not notified, even if a widget's own data
      // has changed.
      if (changed) {
         this.publishInfo()
      }
   }

   /**
    * Immutable snapshot. Each field is null when its widget is disabled or the widget returned
    * null.
    */
   public data class AtAGlanceInfo(val weather: WeatherProvider.WeatherPreview?, val battery: BatteryWidget.BatteryState?, val calendarEvent: TimeRangeLabel?)
}
