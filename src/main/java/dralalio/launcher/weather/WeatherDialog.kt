/*
 * Shows weather forecast tiles from a WeatherModel in a dimmed dialog that grows out of the
 * model's anchor rectangle and shrinks back into it when closed. Construction wires the adapters,
 * the title and the advanced button, then turns the model's hourly and daily data points into tile
 * arrays, or shows an error view when both lists are empty. The dialog stays invisible until
 * onGlobalLayout places it under the anchor and posts the reveal animation, which shows it when
 * the animation starts. detach plays the same reveal in reverse and calls the base detach only
 * once that animation ends.
 */
package dralalio.launcher.weather

import android.animation.Animator
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DimmedDismissDialog
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.MathUtils
import dralalio.launcher.util.RevealAnimations
import dralalio.launcher.util.resolveData
import app.launcher.ColorAndWPManager
import java.util.Locale

/**
 * Weather forecast dialog view.
 */
class WeatherDialog(host: DialogHost, model: WeatherModel) :
        DimmedDismissDialog<WeatherModel>(host, model, R.layout.dialog_weather) {

    private val titleTextView: TextView =
            dialogView.findViewById(R.id.title_text_view)
    private val advancedButton: TextView =
            dialogView.findViewById(R.id.advanced_button)

    private val hourlyRecyclerView: RecyclerView =
            rootContainer.findViewById(R.id.recycler_view_hourly)
    private val dailyRecyclerView: RecyclerView =
            dialogView.findViewById(R.id.recycler_view_daily)

    /** Themed-context for the weather item specific resources. */
    private val themedContext = ContextThemeWrapper(host.activity,
            if (ColorAndWPManager.isLightTheme(host.activity)) WEATHER_STYLE_LIGHT else WEATHER_STYLE_DARK)

    /**
     * Resolved once from the themed context; it tints precipitation text and the maximum daily
     * temperature.
     */
    private val secondaryColor = resolveData(themedContext, R.attr.onBackgroundSecondaryColor)

    /**
     * Both adapters share the model's provider and differ only in tile layout.
     */
    private val hourlyAdapter = TileAdapter(R.layout.weather_tile_hourly, model.provider)
    private val dailyAdapter = TileAdapter(R.layout.weather_tile_daily, model.provider)

    /**
     * Captured once at construction, so both time-label patterns use this locale for the dialog's
     * lifetime.
     */
    private val locale = Locale.getDefault()

    init {
        // Kept invisible until the reveal animator starts, so the content never appears at full
        // size before the clip animation.
        dialogView.visibility = View.INVISIBLE

        hourlyRecyclerView.adapter = hourlyAdapter
        dailyRecyclerView.adapter = dailyAdapter

        titleTextView.run {
            // Show the location name if it is set
            val locationName = core.preferences.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
            // A missing key (null) and an empty name both hide the title.
            if (!locationName.isNullOrEmpty()) {
                visibility = View.VISIBLE
                text = locationName
            } else {
                visibility = View.GONE
            }
        }

        advancedButton.setOnClickListener(AdvancedClickListener(model))

        // Tiles are bound once here; render does no binding.
        bindTiles()
    }

    private fun bindTiles() {
        val hourly = model.hourly
        val daily = model.daily
        // The error view appears only when both lists are empty; an empty hourly list alone leaves
        // its list visible with no tiles.
        if (hourly.isEmpty() && daily.isEmpty()) {
            showError()
            return
        }
        dailyRecyclerView.visibility = if (daily.isNotEmpty()) View.VISIBLE else View.GONE
        hourlyAdapter.submitList(buildHourlyTiles(model.hourly))
        dailyAdapter.submitList(buildDailyTiles(model.daily))
    }

    override fun render() {}

    /**
     * Leaves the daily list's visibility to bindTiles, which is not reached on this path.
     */
    private fun showError() {
        rootContainer.findViewById<View>(R.id.error_view).visibility = View.VISIBLE
        advancedButton.visibility = View.GONE
        hourlyRecyclerView.visibility = View.GONE
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()

        // Runs on every global layout, so the end margin is reapplied whenever layout changes.
        if (!DeviceState.isTablet) {
            dialogView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginEnd = dialogView.resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
            }
        }

        // Perform a reveal animation
        val animator = createRevealAnimator()
        animator.duration = 300L

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                // Show the content once the animation starts
                dialogView.visibility = View.VISIBLE
            }
        })
        // Posting defers the start until after the current layout pass, so the sizes read in
        // createRevealAnimator are settled.
        Handler().post(AnimatorStartRunnable(animator))
    }

    /**
     * Example: rootContainer top on screen 100, anchor top 400, container height 1800, dialog
     * height 600 gives clamp(300, 0, 1200) = 300; an anchor top of 50 gives -50, clamped to 0.
     */
    private fun createRevealAnimator(reverse: Boolean = false): Animator {
        val anchorRect = model.anchorRect

        val location = IntArray(2)
        rootContainer.getLocationOnScreen(location)

        // The offset is the anchor's top relative to rootContainer, so the dialog sits under the
        // anchor in rootContainer's coordinates; dialogView.height is passed so the result can keep
        // the whole dialog on the display.
        val offsetY = MathUtils.clamp(anchorRect.top - location[1], 0, rootContainer.height - dialogView.height)

        // Position the dialog vertically near the anchor, clamped by the display
        dialogView.y = offsetY.toFloat()

        // The location array is reused and read again after moving the dialog, so the reveal
        // center is the anchor center relative to the dialog's new position.
        dialogView.getLocationOnScreen(location)

        return RevealAnimations.createRevealAnimator(
                dialogView,
                anchorRect.centerX() - location[0],
                anchorRect.centerY() - location[1],
                reverse)
    }

    override fun detach() {
        // The dim fades out while the reverse reveal runs.
        dimAnimator.alpha(0f)

        // Perform a reverse reveal animation
        val revealAnimator = createRevealAnimator(reverse = true)
        revealAnimator.duration = 250L

        revealAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // The base detach runs only after the collapse finishes, so the view is still
                // attached while it animates.
                super@WeatherDialog.detach()
            }

            override fun onAnimationCancel(animation: Animator) {}
        })
        revealAnimator.start()
    }

    /**
     * Builds one tile per hourly point, with the point's time as the tile id.
     */
    private fun buildHourlyTiles(data: List<HourlyWeatherDataPoint>) = Array(data.size) { i ->
        val item = data[i]
        val content = SpannableStringBuilder()
        content.append(WeatherProvider.temperatureText(item.temperature))

        // Include precipitation only if available
        val precipitation = WeatherProvider.precipitationText(item.precipitation)
        if (precipitation != null) {
            content.append(' ')
            // The precipitation text is tinted with the secondary color, while the temperature
            // keeps the default text color.
            content.append(precipitation, ForegroundColorSpan(secondaryColor), 0)
        }

        // The first tile is labelled with the short "now" string whatever its actual time.
        val header = if (i == 0) {
            themedContext.getString(R.string.now_string_shortest)
        } else {
            DateFormat.format(hourlyTimeLabelFormat, item.time)
        }
        TileAdapter.Tile(
                id = item.time,
                text = content,
                headingText = header,
                icon = item.icon?.let { themedContext.getDrawable(WeatherProvider.iconRes(it)) }
        )
    }

    private fun buildDailyTiles(data: List<DailyWeatherDataPoint>) = Array(data.size) { i ->
        val item = data[i]
        val content = SpannableStringBuilder()
        content.append(WeatherProvider.temperatureText(item.temperatureMin))
        content.append(" / ")
        // The minimum uses the default color and the maximum the secondary color, for example "12°
        // / 20°".
        content.append(WeatherProvider.temperatureText(item.temperatureMax), ForegroundColorSpan(secondaryColor), 0)

        // The first daily tile reads "today"; the others show a weekday label.
        val heading = if (i == 0) themedContext.getString(R.string.time_today) else DateFormat.format(
                dailyTimeLabelFormat, item.time)
        TileAdapter.Tile(
                id = item.time,
                text = content,
                headingText = heading,
                icon = item.icon?.let { themedContext.getDrawable(WeatherProvider.iconForSummary(it)) }
        )
    }

    /**
     * A getter, so the pattern is recomputed for every tile; the skeleton is "H" in 24-hour mode
     * and "hh" otherwise, and it is localized for the captured locale.
     */
    private val hourlyTimeLabelFormat get() =
        DateFormat.getBestDateTimePattern(locale, if (DateFormat.is24HourFormat(themedContext)) "H" else "hh")

    /**
     * "EEEE" asks for the full weekday name in the captured locale.
     */
    private val dailyTimeLabelFormat get() = DateFormat.getBestDateTimePattern(locale, "EEEE")

    private class AnimatorStartRunnable(private val animator: Animator) : Runnable {
        override fun run() {
            animator.start()
        }
    }

    /**
     * Holds only the model, and clicking opens the provider's forecast page.
     */
    private class AdvancedClickListener(private val model: WeatherModel) : View.OnClickListener {
        override fun onClick(v: View) {
            model.provider.openForecastPage()
        }
    }

    companion object {
        private val WEATHER_STYLE_LIGHT = R.style.weatherLight
        private val WEATHER_STYLE_DARK = R.style.weatherDark
    }
}
