package app.launcher

import android.content.Context
import dralalio.launcher.util.BRException
import dralalio.launcher.util.logException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class WidgetSupport(private val context: Context, private val host: BillingHost) : PurchasesUpdatedListener, PurchaseCallbacks {

    private lateinit var billingClient: BillingClient
    private val purchaseStore: PurchaseStore by scope.inject()
    private val listeners = ArrayList<PurchaseListener>()
    
    interface UpdateCallback {
        fun onUpdate()
    }
    
    inner class SkuDetailsCallback(cont: CancellableContinuation<List<SkuDetails>>) : SkuDetailsResponseListener {
        /**
         * Held weakly so a pending request does not keep the coroutine alive; if the continuation
         * is already gone, the result is dropped and nothing resumes.
         */
        private val continuation = WeakReference(cont)
        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
            when (val responseCode = billingResult.responseCode) {
                // A null list on success is passed on as an empty list, so callers always get a
                // list.
                BillingClient.BillingResponseCode.OK ->
                    continuation.get()?.resume(skuDetailsList ?: emptyList())
                else -> {
                    // Reconnect after a lost connection; log errors other than unavailable service or generic errors
                    if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        entitlementCache.reconnect()
                    } else if (responseCode != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE &&
                        responseCode != BillingClient.BillingResponseCode.ERROR) {
                        logException(BRException(billingResult))
                    }
                    // Failures resume with the same BRException, even for codes that were not
                    // logged.
                    continuation.get()?.let {
                        it.resumeWithException(BRException(billingResult))
                    }
                }
            }
        }
    }
    
    /**
     * Turns a purchase history callback into a coroutine result: the records on OK, otherwise a
     * BRException.
     */
    inner class PurchaseHistoryCallback(cont: CancellableContinuation<List<PurchaseHistoryRecord>>) : PurchaseHistoryResponseListener {
        private val continuation = WeakReference(cont)
        /**
         * A continuation may be resumed only once, so this flag guards against later callbacks for
         * the same request.
         */
        private var responded: Boolean = false
        override fun onPurchaseHistoryResponse(billingResult: BillingResult, historyRecordList: MutableList<PurchaseHistoryRecord>?) {
            // Only the first response is handled
            if (!responded) {
                // Set before dispatching, so a callback arriving while this one runs is ignored.
                responded = true
                when (val responseCode = billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK ->
                        continuation.get()?.resume(historyRecordList ?: emptyList())
                    else -> {
                        // Reconnect after a lost connection; log errors other than unavailable service or generic errors
                        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            entitlementCache.reconnect()
                        } else if (responseCode != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE &&
                            responseCode != BillingClient.BillingResponseCode.ERROR) {
                            logException(BRException(billingResult))
                        }
                        // Resumes with an exception even after a reconnect, so the caller has to
                        // retry the query itself.
                        continuation.get()?.let {
                            it.resumeWithException(BRException(billingResult))
                        }
                    }
                }
            }
        }
    }
}
