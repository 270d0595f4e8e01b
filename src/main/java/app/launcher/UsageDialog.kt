/*
 * Shows a dimmed dialog that, for pro users, counts the usage entries stored in 2019 and animates
 * that count upward. The init block hides the root, reads entries in a coroutine and builds a
 * message with the date range. It then fades the dialog in and runs a count-up animation. Non-pro
 * users get reloadModel instead. Tapping the root also calls reloadModel, and detach fades the
 * view out before removing it from the host container.
 */
package app.launcher

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DimmedDismissDialog
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.truncateToDay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar

class UsageDialog constructor(
    host: DialogHost,
    model: LauncherModel
) : DimmedDismissDialog<LauncherModel>(
    host,
    model,
    R.layout.dialog_usage
), ViewTreeObserver.OnGlobalLayoutListener {
    private val usageCounter = rootContainer.findViewById<TextView>(R.id.usage_counter)
    private val contentText = rootContainer.findViewById<TextView>(R.id.content_text_view)

    override fun render() {}

    init {
        // onGlobalLayout removes this listener, so it fires on the first layout pass only.
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Starts fully transparent so the fade-in below has something to animate from.
        rootContainer.alpha = 0f
        rootContainer.setOnClickListener { reloadModel() }

        val baseMessage = context.getString(R.string.dialog_usage_message, context.getString(R.string.app_name_untranslated))
        launch {
            // In this branch the root stays at alpha 0, because the fade-in further down is never
            // reached.
            if (!core.purchaseModel.getState().isPro) {
                reloadModel()
                return@launch
            }
            // Usage is counted from the start of 2019 to the start of 2020
            val calendar = Calendar.getInstance()
            // Day-of-year is set before the year changes, so both bounds are January 1 and differ
            // only in year.
            calendar.set(Calendar.DAY_OF_YEAR, 1)
            calendar.truncateToDay()
            calendar[Calendar.YEAR] = 2019
            val start = calendar.timeInMillis
            calendar[Calendar.YEAR] = 2020
            val end = calendar.timeInMillis
            // The query runs on the IO dispatcher, and its list comes back into this coroutine
            // before any view is touched.
            val entries = withContext(Dispatchers.IO) {
                core.dataBase.usageDao().getBetween(start, end)
            }
            val firstEntry = entries.firstOrNull()
            // The shown range narrows to the first and last entries in the list. If the list is
            // empty, it falls back to the full-year bounds.
            val realStart = firstEntry?.timestamp ?: start
            val lastEntry = entries.lastOrNull()
            val realEnd = lastEntry?.timestamp ?: end
            // SHORT gives a compact, locale-dependent date.
            val dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)
            val message = baseMessage + "\n(${dateFormat.format(realStart)} - ${dateFormat.format(realEnd)})" + "\n\n" + context.getString(R.string.purchase_pro_thank_you )
            dialogView.visibility = View.VISIBLE
            contentText.text = message

            rootContainer.animate()
                .alpha(1f)
                .setDuration(300)
                .setInterpolator(AppDispatchers.showInterpolator)
                .withEndAction {
                    // Counts from 0 up to entries.size over 5000 ms. For example, with 120 entries
                    // at fraction 0.5 it shows 60, and toInt truncates any partial value.
                    val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
                    valueAnimator.duration = 5000
                    valueAnimator.interpolator = DecelerateInterpolator(1.5f)
                    valueAnimator.addUpdateListener {
                        usageCounter.alpha = it.animatedFraction
                        usageCounter.text = (entries.size * it.animatedFraction).toInt().toString()
                    }
                    valueAnimator.start()
                }
        }
    }

    override fun detach() {
        super.detach()

        // Runs after super.detach. The root fades out over 250 ms, and only then is it removed
        // from the host container.
        rootContainer.animate()
            .alpha(0f)
            .setDuration(250)
            .setInterpolator(AppDispatchers.hideInterpolator)
            .withEndAction {
                host.container.removeView(rootContainer)
            }
    }


    override fun onGlobalLayout() {
        // Unregisters itself, so this callback has no effect after its first call.
        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
