package app.launcher

import android.content.Context
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.PVException
import dralalio.launcher.util.WeakSingleton
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.auth0.android.jwt.JWT
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseModel : PurchasesUpdatedListener, PurchaseCallbacks {

    interface PurchaseListener {
        fun onPurchaseStatus(status: PurchaseStatus)
    }

    fun interface UpdateCallback {

        fun onUpdate()
    }

    private val context: Context
    private val scope: AppComponent
    private val purchaseStore: PurchaseStore
    private val preferences: RemoteConfigWrapper
    private val lazyDelegate: Lazy<*>
    private var billingClient: BillingClient
    private var historyLoaded: Boolean = false
    private var job: Job? = null

    private val listeners = ArrayList<PurchaseListener>()

    private var purchases: List<Purchase>? = null

    private var listeners2 = ArrayList<UpdateCallback>()

    private var stateRef: AtomicReference<PurchaseStatus>

    private var connected = false
    private var isPending = false
    private var initialized = false

    private var showWarning = false
    private var lastError: PVException? = null

    private fun updateWarningState() {
        WeakSingleton.verifyThread()
        // The warning is shown only while entitled or in grace mode, connected, and holding an
        // error; otherwise the stored error is dropped.
        showWarning = (DeviceState.isLicenseGraceMode || getState().isEntitled) &&
            connected &&
            lastError != null
        if (!showWarning) lastError = null
        scope.sesameManager.clear(PromptKind.PURCHASE_FAILED, this)
        listeners2.forEach { it.onUpdate() }
        val message = "updateWarningState; showWarning: $showWarning"
    }

    fun isRestoring(): Boolean = historyLoaded

    private fun toFlags(purchase: Purchase): Int {
        var flags = 0
        if (purchase.czmWQfhgCzht4eOD80OHy() == 1) flags = flags or 1
        if (purchase.NU4tlrnIjYnlD3hZfA()) flags = flags or 2
        return flags
    }

    private fun Product.needsTokenRefresh(): Boolean {
        // A product with no token, a token that fails to parse, or one lacking exp or iat is
        // treated as needing refresh.
        val jwt = this.jwt ?: return true

        val tmp = try {
            JWT(jwt)
        } catch (ex: Exception) {
            return true
        }

        val exp = tmp.T0NlmoAAZjkIz()?.time ?: return true
        val iat = tmp.DjrHiIo7k12()?.time ?: return true

        val time = System.currentTimeMillis()
        // A token outside its iat..exp window, including one whose clock is before issue, always
        // needs a refresh.
        if (time in iat..exp) {

            // Once a refresh is requested, a valid token is not flagged again until the request is
            // cleared.
            if (this.isRefreshRequested) return false

            // refresh once 80% of the token lifetime has passed
            val milestone = (exp - (exp - iat) * (1 - 0.8)).toLong()

            val message = "token will be refreshed after " + Date(milestone)

            return time > milestone
        }

        return true
    }

    private fun handleUpdatedPurchases(list: List<Purchase>) {
        WeakSingleton.verifyThread()
        // Saving runs in a coroutine, so this returns before the tokens are stored.
        scope.launch { saveToken(list) }
    }

    private val isBillingReady: Boolean
        get() = billingClient.eARaL7b3z5z8ZLnxbVk()

    private fun isPromoEligible(): Boolean {

        if (preferences.getBoolean("show_pro_promotion_in_home") != true) return false
        if (!isOfferActive()) return false
        // Missing onboarding flags read as 0, which leaves the promotion allowed.
        val flags = scope.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0L)
        // onboarding flag 4 turns the promotion off
        if ((flags and 4L) == 4L) return false
        if (!this.isBillingReady) return false
        if (getState().isExpired) return false
        return true
    }

    fun getProductType(sku: String): ProductType? {
        // Expects at least three dot-separated parts with "pro" third, e.g. "1.iap.pro.lifetime"
        // maps to PRO_IAP.
        val parts = sku.split('.')
        if (parts.size < 3) return null
        if (parts[2] != "pro") return null
        return when (parts[1]) {
            "sub" -> ProductType.PRO_SUB
            "iap" -> ProductType.PRO_IAP
            else -> null
        }
    }

    fun addListener(listener: UpdateCallback) {
        // Adding the same callback twice has no effect, so each callback is notified once per
        // update.
        if (!listeners2.contains(listener)) {
            listeners2.add(listener)
        }
    }
    val iapSku: String
        get() = preferences.getString("sku_iap") ?: "1.iap.pro.lifetime"

    fun setRestoring(restoring: Boolean) {
        historyLoaded = restoring
    }
    private suspend fun restorePurchasesSuspend(): Boolean {
        val history = getPurchaseHistory()
        val purchases = withContext(Dispatchers.eARaL7b3z5z8ZLnxbVk()) { queryProducts() }

        // history records that have no stored product yet
        val iap = ArrayList<PurchaseHistoryRecord>()
        for (item in history) {
            // History records whose SKU already matches a stored product are skipped so they are
            // not rebuilt.
            val res = purchases.any { item.C8xHhEJaZaWiinc8bYp() == it.sku }
            if (res) continue
            iap += item
        }
        var tmpFetch = iap.map(::buildPurchaseRecord)

        var purchases2 = ArrayList<Product>()
        for (item in purchases) {
            if (item.isActive) purchases2 += item
        }

        // Returns false without acknowledging or saving when nothing new is in history and no
        // stored product is active.
        if (tmpFetch.isEmpty() && purchases2.isEmpty()) {
            return false
        }
        withContext(Dispatchers.eARaL7b3z5z8ZLnxbVk()) {
            acknowledgePurchasesAndSave(tmpFetch, purchases2)
        }
        this.publishRestoring(true)
        return true

    }
}
