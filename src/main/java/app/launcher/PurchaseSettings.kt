package app.launcher

import android.content.SharedPreferences

/**
 * Keeps the last known purchase status in the preferences, so the status the launcher last saw
 * is on disk before the billing client answers after a restart; it follows every status change.
 */
class PurchaseSettings(private val preferences: SharedPreferences, purchaseModel: PurchaseModel) :
    PurchaseModel.PurchaseListener {

    init {
        // Registration happens at construction, so the stored flag follows every status from then
        // on.
        purchaseModel.addPurchaseListener(this, true)
    }

    override fun onPurchaseStatusChanged(status: PurchaseModel.PurchaseStatus) {
        // Only the pro flag is kept, and apply writes it in the background.
        preferences.edit().putBoolean(KEY_PRO, status.isPro).apply()
    }

    private companion object {
        const val KEY_PRO = "dralalio.launcher.key.PURCHASE_STATUS_PRO"
    }
}
