package app.launcher

import android.app.Activity
import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.PVException
import dralalio.launcher.util.ServerConnectionException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.ArrayList

class PurchaseModel(
    private val context: Context,
    private val importComponent: AppComponent,
    private val purchaseStore: PurchaseStore,
    private val preferences: RemoteConfigWrapper
) :
    PurchasesUpdatedListener, PurchaseCallbacks
{
    private val listeners = ArrayList<PurchaseListener>()
    private var listeners2 = ArrayList<UpdateCallback>()

    private lateinit var billingClient: BillingClient

    private var lastError: PVException? = null

    private var cachePurchases: List<Purchase>? = null

    private var connected = false
    private var billingReady = false
    private var billingReady2 = false

    private var historyLoading = false

    // The channel is created only on first access; its unlimited capacity means sends never
    // suspend.
    private val historyChannel = lazy { Channel<BillingResult>(Channel.UNLIMITED) }

    private var job : Job? = null

    fun showPurchaseHistory(activity: Activity) {
        importComponent.launch {
            val orderId = activity.getString(R.string.dialog_debug_order_id)
            // The store is read on the IO dispatcher so the dialog work stays off that thread.
            val content = withContext(Dispatchers.IO) {
                purchaseStore.results().joinToString(
                    separator = "\n\n",
                    transform = {
                        it.toString()
                    }
                )
            }
            val dialog = DebugDialog(activity)
            dialog.title(text = orderId)
            dialog.message(text = content)
            dialog.positiveButton(
                R.string.dialog_debug_copy,
                click = {
                    copyToClipboard(dialog, orderId, content)
                })
            dialog.negativeButton(R.string.button_cancel)
            dialog.show()
        }
    }

    // This only reports the stored flag and does not start or check a connection.
    fun isBillingReady(): Boolean {
        return billingReady
    }

    // This reads a separate flag from billing readiness, so billing can be ready while this
    // returns false.
    fun isSubscriptionsSupported(): Boolean {
        return billingReady2
    }

    // Runs the request and hands the response body text to [success]; the response is always closed.
    fun <T> requestAndParse(
        request: ServerRequest,
        success: (String) -> T
    ): T {
        // The response is closed by use even when reading fails or success throws, so callers
        // never close it themselves.
        return executeRequest(request)
            .use { apiCallInvoker ->
                val body = try {
                    apiCallInvoker.body()?.string()
                        ?: throw ServerConnectionException(true, null, "response body null")
                } catch (e: IOException) {
                    // A read failure is rethrown as a server connection error, keeping the cause.
                    throw ServerConnectionException(true, e)
                }
                success(body)
            }
    }

    fun setLastError(error: PVException) {
        lastError = error
    }

    interface UpdateCallback {
        fun onUpdate()
    }

    interface PurchaseListener {
        fun onPurchaseResult(result: PurchaseStatus)
    }

    class PurchaseStatus (
        val purchased: Boolean,
        val subscribed: Boolean,
        val pending: Boolean,
        val pm5: Boolean
    ) {
        /**
         * Entitlement also holds when DeviceState reports the device unlocked, even with no
         * purchase or subscription.
         */
        val entitled: Boolean = purchased || subscribed || DeviceState.isUnlocked()
    }

    suspend fun getPurchaseHistory(): List<PurchaseHistoryRecord> {
        val purchasesInApp = queryPurchases(BillingClient.SkuType.INAPP)
        val purchasesSubs = queryPurchases(BillingClient.SkuType.SUBS)

        // In-app records come first, then subscription records; both queries run in sequence, not
        // in parallel.
        return purchasesInApp + purchasesSubs
    }

    fun getSpecialOfferEndDate(): Long {
        // The fixed value is an epoch-millisecond fallback used only when the config has no value
        // for this key.
        return preferences.getLong("special_offer_end_date") ?: 1601510400000L
    }

    fun setHistoryLoading(loading: Boolean) {
        this.historyLoading = loading
    }

    private fun getHistoryChannel(): Channel<BillingResult> {
        return historyChannel.value
    }
}
