/*
 * Fills a purchase sheet built from its own layout. setPromotionText makes both buttons visible
 * with the given labels, sends their clicks to the activity's primary and secondary handlers, and
 * makes a help button open a web article.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.WebLinkOpener

class NothingPurchasedSheet(activity: PurchaseProActivity) :
    PromotionBanner(activity, R.layout.purchase_sheet_nothing_purchased) {

    /**
     * Looked up once at construction, so the layout must contain help_button.
     */
    private val helpButton: View = sheetView.findViewById(R.id.help_button)

    /**
     * The secondary label comes first; the help link stays inert until this runs.
     */
    override fun setPromotionText(secondaryText: CharSequence, primaryText: CharSequence) {
        primaryButton.run {
            visibility = View.VISIBLE
            text = primaryText
            setOnClickListener { activity.onPrimaryClick() }
        }
        secondaryButton.run {
            visibility = View.VISIBLE
            text = secondaryText
            setOnClickListener { activity.onSecondaryClick() }
        }
        helpButton.setOnClickListener {
            WebLinkOpener.openUrl(
                activity,
                "https://docs.example/article/10-purchase-help"
            )
        }
    }
}
