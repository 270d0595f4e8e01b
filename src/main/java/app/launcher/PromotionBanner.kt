package app.launcher

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.notification.CountdownFormatter
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.DeviceState
import com.android.billingclient.api.SkuDetails

/**
 * Purchase sheet with a one-time purchase button, a subscription button and an optional
 * special-promotion banner.
 */
abstract class PromotionBanner(activity: PurchaseProActivity, layoutResId: Int) :
    PurchaseSheet(activity, layoutResId) {

    // Special-promotion banner, shown only while the offer applies.
    private val promotionLayout: ViewGroup = sheetView.findViewById(R.id.promotion_layout)
    private val promotionTitle: TextView = promotionLayout.findViewById(R.id.promotion_title)
    private val promotionSubtitle: TextView = promotionLayout.findViewById(R.id.promotion_subtitle)

    override fun bindContent() {
        // Renewal terms followed by the cancel hint.
        titleView.apply {
            visibility = View.VISIBLE
            setText(
                activity.getString(
                    R.string.concatenation_dot,
                    activity.getString(R.string.sub_button_renewal_automatic),
                    activity.getString(R.string.sub_button_cancel)))
        }

        val proState = activity.purchaseState()
        val promotionEligible = proState.hasProAccess || DeviceState.isTablet
        // The free-trial period is only looked up with pro access, on tablets or in landscape.
        val trialDisplayed: Boolean =
            promotionEligible || DeviceState.isLandscape

        // The trial period is null when it isn't displayed or no trial details exist, which falls
        // back to the plain subscription label.
        val trialType = if (trialDisplayed) activity.trialDetails()?.freeTrialPeriod else null
        // Only one-week and four-week-two-day trials get the free-trial price wording; the
        // two-month trial keeps the plain price.
        val wellTimed = trialType == "P1W" || trialType == "P4W2D"
        val baseLabel = activity.getString(R.string.iap_button)
        val trialLabel = activity.getString(
            when (trialType) {
                "P1W" -> R.string.sub_button_free_week
                "P4W2D" -> R.string.sub_button_free_month
                "P8W5D" -> R.string.sub_button_free_two_months
                else -> R.string.sub_button
            })

        val specialOffer = proState.specialOffer()
        // Show the anniversary special banner while the offer is running and applies.
        if (specialOffer.saleWindow().isOpen() && specialOffer.isEligible()) {
            promotionLayout.visibility = View.VISIBLE
            promotionTitle.text = activity.getString(
                R.string.concatenation_newline,
                activity.getString(R.string.second_anniversary_special_title),
                activity.getString(R.string.sub_button_free_two_months_long))
            // The countdown runs to the offer's end time, formatted when the sheet is bound, so it
            // does not update by itself.
            promotionSubtitle.text = activity.getString(
                R.string.second_anniversary_special_time_until,
                CountdownFormatter(activity, specialOffer.specialOfferEndMillis).formatted())
        } else {
            promotionLayout.visibility = View.GONE
        }

        // Label both purchase buttons, with prices once the billing details are available.
        setPromotionText(
            formatPrice(activity, baseLabel, activity.baseDetails(), false, false),
            formatPrice(activity, trialLabel, activity.trialDetails(), true, wellTimed))
    }

    /** Applies the labels of the one-time purchase and subscription buttons. */
    abstract fun setPromotionText(regularPrice: CharSequence, trialPrice: CharSequence)

    companion object {
        /**
         * Returns [label] with "price/period" on a second line, the price part shrunk, or [label]
         * alone when [details] is null. With [wellTimed] the price is wrapped in the free-trial text.
         */
        fun formatPrice(
            context: Context,
            label: String,
            details: SkuDetails?,
            isSubscription: Boolean,
            wellTimed: Boolean,
        ): CharSequence {
            // Without billing details there is no price to show, so the label stays on a single
            // line with no span.
            if (details == null) {
                return label
            }
            val periodName =
                context.getString(
                    if (isSubscription) R.string.sub_button_period else R.string.iap_button_period)
            var priceLabel =
                context.getString(
                    R.string.concatenation_slash, details.price, periodName)
            // With a qualifying trial the price/period text is wrapped again, so the span below
            // covers the whole trial wording.
            if (wellTimed) {
                // Fails fast if a one-time purchase is ever passed as well timed.
                check(isSubscription) // wellTimed is only ever set for the subscription button
                priceLabel =
                    context.getString(R.string.sub_button_price_free_trial, priceLabel)
            }
            return emphasizeSuffix(
                context.getString(R.string.concatenation_newline, label, priceLabel), priceLabel)
        }

        // Shrinks the first occurrence of [suffix] in [full]; returns [full] unchanged if it isn't found.
        private fun emphasizeSuffix(full: String, suffix: String): CharSequence {
            // The first match is used, so if the label itself contains the price text, the span
            // lands on the label instead.
            val start = full.indexOf(suffix)
            if (start < 0) {
                return full
            }
            val result = SpannableStringBuilder(full)
            result.setSpan(
                RelativeSizeSpan(0.85714287f),
                start, start + suffix.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            return result
        }
    }
}
