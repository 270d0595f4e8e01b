package app.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import dralalio.launcher.util.PurchaseFlowTracker
import dralalio.launcher.util.describePurchase
import dralalio.launcher.util.reportError
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class WidgetSupport(
    private val context: Context,
    private val billingManager: BillingManager,
    private val scope2: AppComponent,
    private val preferences: RemoteConfigWrapper,
    private val purchaseStore: PurchaseStore
) : PurchasesUpdatedListener, PurchaseCallbacks {
    private var connected = false
    private val scope by lazy { CoroutineScope(scope2.coroutineContext + Job()) }
    private lateinit var billingClient: BillingClient
    private var billingReady2 = false
    private var billingReady = false
    private val listeners = ArrayList<PurchaseListener>()
    private var listeners2 = ArrayList<UpdateCallback>()
    private var job: Job? = null
    private var loading = false
    private var lastError: PVException? = null
    private var pendingState = AtomicReference(PurchaseResult.None)

    fun getSubscriptionSku(): String {
        // While an offer is active the offer SKU from remote config is used, with a built-in
        // default when that key has no value.
        if (isOfferActive()) {
            return preferences.getString("special_offer_sku_sub") ?: "4.sub.pro.yearly"
        }
        return preferences.getString("sku_sub") ?: "3.sub.pro.yearly"
    }

    val label: CharSequence get() = context.getString(getUpgradeButtonText())

    val isSubscribed: Boolean get() = loading

	val isReadyToPurchase: Boolean
        get() {
			// When not ready, a refresh is requested and false is returned at once; callers must
			// ask again later.
			if (isBillingReady2) {
				return true
			}

			billingManager.refresh()
			return false
		}

    fun setLoading(loading: Boolean) {
        billingReady = loading
    }

    fun startConnection() {
        val latest = Ref.LongRef()
        latest.element = 1000L

        val resultCounter = Ref.IntRef()
        resultCounter.element = 0

        val billingResultEnabled = Ref.IntRef()
        billingResultEnabled.element = 0

		// Marked before the connection result is known; connected stays false until the coroutine
		// reports success.
		billingReady = true
        connected = false
        updateWarningState()
        // Any earlier connection attempt is cancelled so that only one retry loop runs at a time.
        job?.cancel()
        // The refs carry a starting delay of 1000 ms and two counters of zero into the coroutine,
        // which updates them across attempts.
        job = scope2.launch(block = StartConnectionCoroutine(this, latest, billingResultEnabled, resultCounter, null))
    }

    suspend fun acknowledgePurchase(purchase: Purchase) {
        val string = "tryAcknowledgePurchase: ${describePurchase(purchase)}"
        // Only a purchased, not yet acknowledged purchase may be acknowledged; anything else fails
        // this check with IllegalStateException before the billing client is called.
        check(!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        suspendCancellableCoroutine<Unit> { cont ->
            val queryParam = AcknowledgePurchaseParams.newBuilder()
            val acknowledgePurchaseParams = queryParam.setPurchaseToken(purchase.purchaseToken).build()
            val builder = billingClient
            builder.acknowledgePurchase(acknowledgePurchaseParams, recyclerExtensions(cont, this, purchase))
        }
    }

    fun removeUpdateCallback(callback: UpdateCallback?) {
        listeners2.remove(callback)
    }

    /**
     * Expects a dotted SKU whose third part is "pro", for example "3.sub.pro.yearly" gives "subs"
     * and "1.iap.pro.x" gives "inapp"; fewer than three parts, another third part or another
     * second part gives null.
     */
    fun toProductType(sku: String): String? {
        val sp = sku.split('.')
        if (sp.size < 3) {
            return null
        }
        if (sp[2] != "pro") {
            return null
        }
        return when (sp[1]) {
            "iap" -> "inapp"
            "sub" -> "subs"
            else -> null
        }
    }

    suspend fun queryPurchases(productType: String): List<PurchaseHistoryRecord> {
        return suspendCancellableCoroutine { cont ->
            billingClient.queryPurchaseHistoryAsync(productType, PurchaseHistoryCallback(cont))
        }
    }

    fun addPurchaseListener(listener: PurchaseListener, shouldTriggerUpdate: Boolean) {
        // With the flag set, the listener gets the current result right away, before it is added
        // to the list.
        if (shouldTriggerUpdate) {
            listener.onPurchaseResult(currentPurchaseResult())
        }
        listeners.add(listener)
    }

    fun getLastError(): PVException? {
        return lastError
    }

    fun openSubscriptionManagement() {
        var resultsFragmentCounter: Purchase? = null
        val purchaseList = currentPurchases()
        var found = false
        var tracker: String? = null
        val subIterator = purchaseList.iterator()
        // Only a single subscription purchase is used; with more than one, none is picked
        while (subIterator.hasNext()) {
            val purchase = subIterator.next()
            // Once a second subscription is seen the pick is cleared, so the generic subscriptions
            // page opens instead of one for a specific SKU.
            if (isSubscription(purchase.sku)) {
                if (!found) {
                    resultsFragmentCounter = purchase
                    found = true
                } else {
                    resultsFragmentCounter = null
                    break
                }
            }
        }

        resultsFragmentCounter?.let { resultCounter ->
            tracker = resultCounter.sku
        }


        // Without a single subscription SKU the page opens with no sku or package query
        // parameters.
        val url = if (tracker.isNullOrEmpty()) {
            "https://play.google.com/store/account/subscriptions"
        } else {
            String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=dralalio.launcher", tracker)
        }

        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            .setData(Uri.parse(url)))
    }

    suspend fun launchPurchaseFlow(activity: Activity, details: SkuDetails) {
        PurchaseFlowTracker.markLaunch()
        val billingClient = this.billingClient
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
        billingClient.launchBillingFlow(activity, billingFlowParams)
        // Suspends until the next purchases-updated result arrives on the channel, so the result
        // is expected to belong to the flow just launched.
        val responseAndPurchases = responseChannel().receive()
        val responseCode = responseAndPurchases.responseCode
        val string = "onPurchasesUpdated; response code: $responseCode"
        // Every response code other than OK falls through to the throw below, so callers see an
        // exception even for a cancel or an already-owned item.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                billingReady2 = false
                refreshState(true)
                return
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                reportError(BRException(responseAndPurchases))
                billingManager.refresh()
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                refreshState()
            }

            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> {}
            else -> reportError(BRException(responseAndPurchases))
        }

        // Reached for every non-OK code; OK is the only path that returns normally.
        throw BRException(responseAndPurchases)
    }

    interface PurchaseListener {
        fun onPurchaseResult(result: PurchaseResult)
    }

    interface UpdateCallback {
        fun onUpdate()
    }
}
