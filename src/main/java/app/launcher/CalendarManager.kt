/*
 * Builds the calendar onboarding content for the launcher's sheet dialogs. CalendarViewHolder
 * fills a calendar row with its name, account and color tint. homeEventsDialog returns a builder
 * lambda that previews the clock, sample weather and the first preview event, then asks whether to
 * show events on the home screen. Both of its buttons set onboardingFlags to 1, record
 * PRO_ONBOARDING_CALENDAR with sesameManager and close the dialog. The positive button goes
 * through confirmHomeEvents, which either queues the pro upgrade or enables the preference and
 * requests calendar access.
 */
package app.launcher

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import dralalio.launcher.R
import dralalio.launcher.core.SaveSystemComponent
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.dialog.SimpleSheetDialog
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import dralalio.launcher.dialog.SheetDialog

class CalendarManager(private val context: Context, private val app: SaveSystemComponent, private val intents: CalendarIntents) {

	/**
	 * Looks the three views up once, when the holder is built, so that bind can be called again
	 * for each calendar without new lookups.
	 */
	class CalendarViewHolder(view: View) {

		private val headerText: TextView = view.findViewById(R.id.header_text_view)

		private val contentText: TextView = view.findViewById(R.id.content_text_view)

		private val iconImage: ImageView = view.findViewById(R.id.icon_image_view)

		fun bind(calendar: CalendarIntents.EventSource) {
			headerText.text = calendar.name
			val contentText = this.contentText
			val description = calendar.accountName
			// A null or empty account name sets the second line to GONE, not INVISIBLE, so the row
			// keeps no blank space for it.
			if (!description.isNullOrEmpty()) {
				contentText.visibility = View.VISIBLE
				contentText.text = description
			} else {
				contentText.visibility = View.GONE
			}
			// Tint the calendar icon with the calendar's own color
			ImageViewCompat.setImageTintList(iconImage, ColorStateList.valueOf(calendar.color))
		}
	}

	/**
	 * isPro and enabled are captured when the lambda is built, so they choose the button labels
	 * and actions even if the state changes while the dialog is open.
	 */
	fun homeEventsDialog(isPro: Boolean, enabled: Boolean): ConfigurableDialogItem.Builder.() -> Unit = {
		setTitle(R.string.pref_calendar_home_events)
		setMessage(
			context.getString(
				R.string.concatenation_space,
				context.getString(R.string.pref_calendar_home_events_explanation),
				context.getString(R.string.pref_calendar_agenda_launch_tip_long)
			)
		)
		cancelable = true
		setTheme(R.layout.dialog_content_clock) { scope, view ->
			val clockText = view.findViewById<TextView>(R.id.clock)
			val dateText = view.findViewById<TextView>(R.id.date)
			val weatherIcon = view.findViewById<ImageView>(R.id.weather_icon)
			val temperatureText = view.findViewById<TextView>(R.id.weather_temperature)
			val eventText = view.findViewById<TextView>(R.id.event_text_primary)
			// first() throws if samplePreviews returns an empty list.
			val weather = WeatherProvider.samplePreviews(app.preferences).first()
			val clock = app.clockPresenter
			clockText.text = clock.currentText
			dateText.text = clock.getDateText()
			val temperature = weather.displayTemperature
			if (!temperature.isNullOrEmpty()) {
				temperatureText.visibility = View.VISIBLE
				temperatureText.text = temperature
			} else {
				temperatureText.visibility = View.GONE
			}
			weatherIcon.findViewById<AppCompatImageView>(R.id.weather_icon)
				.setImageDrawable(weather.getIcon(view.context))
			val events = intents.getPreviewEvents()
			// Only events[0] is shown, so an empty preview list throws here.
			val formatter = TimeRangeLabel(context, clock, listOf(events[0]), Long.MAX_VALUE)
			val text = "${formatter.getTitle()}${formatter.formatLabel(System.currentTimeMillis())}"
			// The preview event starts invisible and is faded in
			eventText.alpha = 0.0f
			eventText.text = text
			scope.launch {
				ViewAnimations.fadeIn(eventText)
			}
		}
		val positiveText = if (!isPro) R.string.upgrade_to_pro
		else if (enabled) R.string.button_keep_enabled
		else R.string.button_enable
		setPositive(context.getText(positiveText)) { dialog, _ ->
			confirmHomeEvents(dialog, isPro)
		}
		setNeutral(if (enabled) R.string.button_disable else R.string.button_keep_disabled) { dialog, _ ->
			if (enabled) {
				// Disabling writes false only when the feature was on; with enabled false, the
				// neutral button changes no preference.
				val editor = app.preferences.edit()
				editor.putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
				editor.apply()
			}
			// This writes the same flag value and record as confirmHomeEvents, so the onboarding
			// counts as answered whichever button is pressed.
			app.onboardingFlags.set(1L)
			app.sesameManager.record(PromptKind.PRO_ONBOARDING_CALENDAR, intents)
			// The dialog closes only after the flag and the record are written.
			dialog.onBackPressed()
		}
	}

	/**
	 * Has no buttons, so it can only be dismissed by cancelling.
	 */
	private val noCalendarsDialog: ConfigurableDialogItem.Builder.() -> Unit = {
		setTitle(R.string.pref_calendar_filter)
		setMessage(R.string.error_no_calendars_found)
		cancelable = true
	}

	// Shows the two onboarding views one after another
	private fun revealOnboardingViews(scope: CoroutineScope, first: View, second: View) {
		scope.launch {
			// With these delays, the first view starts fading 800 ms after launch and the second
			// 300 ms after the first fadeIn call returns.
			delay(800L)
			ViewAnimations.fadeIn(first)
			delay(300L)
			ViewAnimations.fadeIn(second)
		}
	}

	private val closeOnboarding: (SimpleSheetDialog, View) -> Unit = { dialog, _ ->
		dialog.core.onboardingFlags.set(2L)
		dialog.onBackPressed()
	}

	/**
	 * The positive answer: without pro it leads to the upgrade; with pro the home events are turned
	 * on and calendar access is asked for when missing. Either way the onboarding counts as answered.
	 */
	private fun confirmHomeEvents(dialog: SimpleSheetDialog, isPro: Boolean) {
		if (!isPro) {
			app.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
		} else {
			// The preference is set to true before the permission check, so it stays on even if
			// calendar access is later denied.
			app.preferences.edit().putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).apply()
			if (!app.permissionManager.hasCalendarPermission()) {
				// The request runs in a coroutine launched on app, so the dialog closes on the
				// next line without waiting for the user's answer.
				app.launch { app.permissionManager.requestPermission(android.Manifest.permission.READ_CALENDAR) }
			}
		}
		app.onboardingFlags.set(1L)
		app.sesameManager.record(PromptKind.PRO_ONBOARDING_CALENDAR, intents)
		dialog.onBackPressed()
	}
}
