/*
 * Keeps the user's pro entitlement in step with the Android billing client and a local purchase
 * table. Purchases the store reports are merged into stored products by syncPurchases, and any
 * change starts a verification loop that refreshes tokens and acknowledges purchases. Each
 * emission of the purchase table's LiveData recomputes a PurchaseStatus, held in an atomic
 * reference and pushed to PurchaseListener objects; UpdateCallback objects hear about loading and
 * warning changes. Construction starts a connection loop that ends by loading owned purchases. A
 * purchase flow waits on a channel that onPurchasesUpdated fills, and the class also answers the
 * home prompt system for promotion, failure and completion prompts.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.util.BRException
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PVException
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.auth0.android.jwt.JWT
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request as ServerRequest
import okhttp3.Response as ServerResponse
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.util.reportError
import java.util.ArrayList

/**
 * The class registers itself as the billing client's purchase listener, and its init block
 * observes the purchase table. The status is first computed from the snapshot's hidden items, then
 * recomputed on each table emission.
 */
class PurchaseModel(private val importComponent: AppComponent, database: DatabaseSnapshot) : PurchasesUpdatedListener, PurchaseCallbacks {
    /**
     * Receives each PurchaseStatus that differs from the previous one. It can also receive the
     * current status once at registration.
     */
    interface PurchaseListener {
        fun onPurchaseStatusChanged(status: PurchaseStatus)
    }

    /**
     * Called with no arguments from notifyListeners and updateWarningState. Implementations
     * re-read getters such as getLastError, label or getState to learn what changed.
     */
    fun interface UpdateCallback {

        fun onUpdate()
    }

    private val store = importComponent.dataBase.purchaseDao()
    /**
     * Remote config values such as SKUs, the offer end date and the promotion switch. Local keys
     * are read from importComponent.preferences instead.
     */
    private val preferences = importComponent.remoteConfigWrapper
    private val context = importComponent.context
    private val scope by lazy { MainScope() }
    /**
     * Pending purchases are enabled and this object is the update listener, so every purchase
     * result arrives in onPurchasesUpdated.
     */
    private var billingClient: BillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
    /**
     * Last list read by queryOwnedPurchases. It stays null until updatePurchases first runs, and
     * acknowledgeProduct throws while it is null.
     */
    private var purchases: List<Purchase>? = null
    /**
     * UpdateCallback objects; addListener keeps out duplicates. In contrast, the PurchaseListener
     * list below allows them.
     */
    private var listeners2 = ArrayList<UpdateCallback>()
    private var loading = false
    private val listeners = ArrayList<PurchaseListener>()
    /**
     * Set after a successful connect only when the client supports subscriptions.
     * launchPurchaseFlow clears it after a successful purchase; isSubscriptionsSupported returns
     * it.
     */
    private var billingReady2 = false
    /**
     * Current status. getAndSet in updateState swaps it and yields the old value in one step, so
     * the comparison and the replacement cannot interleave.
     */
    private var pendingState: AtomicReference<PurchaseStatus>
    private var isPending = false
    /**
     * BillingManager receives this lambda as its callback. Each run may restore from history,
     * refreshes the promotion prompt, starts verification through setLoaded and notifies update
     * callbacks.
     */
    private val billingManager: BillingManager = BillingManager(importComponent, this.billingClient, fun() {
        val preferences = importComponent.preferences
        // The history check only runs until it has succeeded once
        if (!preferences.getBoolean("dralalio.launcher.key.BPixDkGG9H", false)) {
            // The flag is written only after restorePurchasesSuspend returns true. A false result
            // or a BRException leaves it unset, so the history check repeats on the next callback.
            importComponent.launch {
                try {
                    if (restorePurchasesSuspend()) {
                        val edit = importComponent.preferences.edit()
                        edit.putBoolean("dralalio.launcher.key.BPixDkGG9H", true)
                        edit.apply()
                    }
                } catch (e: BRException) {
                    e.printStackTrace()
                }
            }
        }
        // The refresh makes the prompt system ask accepts again, which for this kind evaluates
        // isPromoEligible.
        importComponent.sesameManager.refresh(PromptKind.PRO_PROMOTION, this)
        this.setLoaded(true)
        this.notifyListeners()
    })
    /**
     * Written only by setLoaded.
     */
    private var loading2 = false
    /**
     * Cleared by startConnection and set by the connection coroutine once a connect returns OK. It
     * is also one of the conditions for showing the warning.
     */
    private var connected = false
    /**
     * True from startConnection until its coroutine ends. setLoading also writes it, and
     * isBillingReady returns it.
     */
    private var billingReady = false
    /**
     * The running connection coroutine; startConnection cancels it before launching a new one.
     */
    private var job: Job? = null
    /**
     * Most recent verification error. updateWarningState drops it whenever the warning is not
     * shown.
     */
    private var lastError: PVException? = null

    /**
     * Written by setRestoring and returned by isRestoring.
     */
    private var historyLoaded: Boolean = false
    /**
     * Computed in updateWarningState and used to answer the PURCHASE_FAILED prompt.
     */
    private var showWarning = false
    private var historyLoading = false
    private var toggled = false

    /**
     * The channel is created on first use. With unlimited capacity, trySend never fails for lack
     * of room, and a result that arrives while no flow is waiting stays queued for the next
     * receive.
     */
    private val historyChannel = lazy { Channel<BillingResult>(Channel.UNLIMITED) }

    /**
     * The first status is computed synchronously, so getState has a value before the table's first
     * LiveData emission.
     */
    init {
        val productRepository = ProductRepository.verifyPurchases(this, importComponent, database.hiddenItems, true)
        this.pendingState = AtomicReference(computeEntitlements(productRepository))
        // Each emitted product list is verified again off the main thread. Products whose ids come
        // back invalid lose their stored token and start another verification pass before the
        // status is recomputed.
        this.store.getPurchases().observeForever(Observer<List<Product>> { products ->
            importComponent.launch {
                val result = withContext(Dispatchers.Default) {
                    ProductRepository.verifyPurchases(this@PurchaseModel, importComponent, products)
                }
                val keys = result.invalidIds
                if (keys.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        for (key in keys) {
                            // Clears the saved token for that SKU, so its token must be fetched
                            // again.
                            store.saveTokenForSku(key, null)
                        }
                    }
                    setLoaded(true)
                }
                // updateState notifies PurchaseListeners only on a real change. notifyListeners
                // then tells the update callbacks regardless.
                updateState(computeEntitlements(result))
                notifyListeners()
            }
        })
        // This runs last, so the status and observer exist before the connection coroutine reaches
        // updatePurchases.
        startConnection()
    }

    /**
     * Entitlements of one state: the one-time purchase, the subscription, whether the trial was
     * used and whether the store still offers one.
     */
    class PurchaseStatus (
        val purchased: Boolean,
        val subscribed: Boolean,
        val pending: Boolean,
        val pm5: Boolean
    ) {
        /**
         * Fixed when the object is built, including DeviceState.isUnlocked() as it was then. For
         * example, PurchaseStatus(false, true, false, false) is entitled.
         */
        val entitled: Boolean = purchased || subscribed || DeviceState.isUnlocked()

        /**
         * These four getters all return the same value.
         */
        val isPro: Boolean get() = entitled
        val isEntitled: Boolean get() = entitled
        val isProUnlocked: Boolean get() = entitled
        val isSubscribed: Boolean get() = entitled

        /** The free trial was used already. */
        val isExpired: Boolean get() = pending

        /** The store still offers the free trial. */
        val isPending: Boolean get() = pm5

        /**
         * Example: pending=false and pm5=true gives true. If the trial was used or the store
         * offers none, the result is false.
         */
        val canStartTrial: Boolean get() = !pending && pm5

        /**
         * Equality ignores entitled, so two statuses with the same four flags are equal even if
         * the device unlock state differed when each was built. updateState depends on this to
         * skip repeat notifications.
         */
        override fun equals(other: Any?): Boolean = other is PurchaseStatus && other.purchased == purchased &&
            other.subscribed == subscribed && other.pending == pending && other.pm5 == pm5

        /**
         * The hash uses the same four flags as equals, so equal statuses hash alike.
         */
        override fun hashCode(): Int = listOf(purchased, subscribed, pending, pm5).hashCode()

        override fun toString(): String = "PurchaseStatus(purchased=$purchased, subscribed=$subscribed, pending=$pending, pm5=$pm5)"

        companion object {
            /**
             * All four flags are false. Its entitled value still depends on
             * DeviceState.isUnlocked() when the companion is first initialized.
             */
            val None = PurchaseStatus(false, false, false, false)
        }
    }

    fun getState(): PurchaseStatus = pendingState.get()

    /**
     * With shouldTriggerUpdate, the listener gets the current status before it is added. Adding
     * the same listener twice makes it hear every change twice.
     */
    fun addPurchaseListener(listener: PurchaseListener, shouldTriggerUpdate: Boolean) {
        if (shouldTriggerUpdate) {
            listener.onPurchaseStatusChanged(getState())
        }
        listeners.add(listener)
    }

    fun removeListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    /**
     * Only UpdateCallback objects are notified here; PurchaseListener objects hear only from
     * updateState.
     */
    private fun notifyListeners() {
        listeners2.forEach { it.onUpdate() }
    }

    /**
     * false only stores the flag. Each call with true launches its own verification loop, and
     * nothing here stops a loop that is already running.
     */
    private fun setLoaded(loaded: Boolean) {
        loading2 = loaded
        if (loaded) startPurchaseVerification()
    }

    /**
     * Runs six verification attempts, backing off after failed ones.
     */
    private fun startPurchaseVerification() {
        // The backoff starts at 0 ms, and the first retryable failure raises it to 6000 ms. If
        // every attempt fails retryably, only the first records the error and waits 6000 ms; from
        // the second the count reaches 2 and the loop continues at once.
        var baseBackoffMs = 0L
        var nonAuthenticationFailuresCount = 0
        var authenticationFailuresCount = 0

        // Runs on the main thread because updateWarningState asserts it. The network and database
        // work moves to IO through withContext.
        GlobalScope.launch(Dispatchers.Main) {
            var anyVerificationSuccess = false
            // The loop does not stop on success: all six attempts run, and each calls
            // refreshJwtAndAcknowledgePurchases again.
            var maxNonAuthFailuresForCurrentBatch = 4

            for (attemptNumber in 0 until 6) {
                try {
                    val issStr = "refreshJwtAndAcknowledgePurchases (attempt #" + attemptNumber + ")"
                    withContext(Dispatchers.IO) {
                        refreshJwtAndAcknowledgePurchases()
                    }
                    anyVerificationSuccess = true
                } catch (e: PVException) {
                    val verificationFailedMsg = "Verification failed: " + e
                    // Only retryable failures raise the backoff and grow both counters.
                    // Non-retryable ones reach the error handling below with the counters
                    // unchanged.
                    if (e.isRetryable) {
                        // Exponential error backoff
                        if (baseBackoffMs < 6000L) {
                            baseBackoffMs = 6000L
                        }
                        nonAuthenticationFailuresCount++

                        authenticationFailuresCount++
                        if (authenticationFailuresCount >= 2) {
                            continue
                        }
                    }
                    // The warning is decided from this error by the updateWarningState calls below
                    // and at the end of the loop.
                    setLastError(e)

                    if (nonAuthenticationFailuresCount >= maxNonAuthFailuresForCurrentBatch) {
                        setHistoryLoading(true)
                        updateWarningState()
                    }
                    // For this kind of error, purchases are restored from the store history. The
                    // restoring and history flags are raised around the restore, and the warning
                    // is refreshed before and after.
                    if (e.isNoError) {
                        setRestoring(true)
                        setHistoryLoading(true)
                        updateWarningState()
                        try {
                            restorePurchasesSuspend()
                        } catch (ex: BRException) {
                            ErrorReporter.logException(ex)
                        }
                        setRestoring(false)
                        setHistoryLoading(false)
                        updateWarningState()
                    }
                    // Example of the doubling: a wait of 6000 ms becomes 12000 ms, then 16000 ms,
                    // and stays at 16000 ms after that.
                    delay(baseBackoffMs)
                    baseBackoffMs = (baseBackoffMs * 2.0).toLong().coerceAtMost(16000L)
                }
            }

            // Clears billingReady, which isBillingReady reports.
            setLoading(false)
            val finishingVerificationMsg = "finishing verification: verificationSuccessful=" + anyVerificationSuccess
            // One successful attempt clears the error. Otherwise the history flag is raised, and
            // updateWarningState decides whether the kept error becomes a visible warning.
            if (anyVerificationSuccess) {
                lastError = null
            } else {
                setHistoryLoading(true)
            }

            updateWarningState()
        }
    }

    private suspend fun fetchStorePurchases(): List<Product> {
        return store.getAll()
    }

    /**
     * Saves the purchases to the store and updates the state flags of each restored purchase.
     */
    private suspend fun acknowledgeRestoredPurchases(
        purchases: List<Product>,
        restoredPurchases: List<Product>
    ) {
        // History records that are new to the table are inserted first. Only then are the flags of
        // the active stored products rewritten.
        store.insertAll(purchases)

        // Clear flag 0x10 and set flags 1, 2, 4 and 8
        for (purchase in restoredPurchases) {
            // Example: flags 0x13 become 0x03 after clearing, then 0x0F. Bits above 0x10 survive,
            // so 0x33 becomes 0x2F.
            val newState = (purchase.flags and 0x10.inv()) or 1 or 2 or 8 or 4
            store.saveFlags(purchase.purchaseToken, newState)
        }
    }

    /**
     * Only the first SKU of the record is kept. The order id is empty and the token null, so
     * refreshJwtAndAcknowledgePurchases never adds such a product to its acknowledgment list.
     * Flags 15 sets bits 1, 2, 4 and 8.
     */
    private fun buildPurchaseRecord(record: PurchaseHistoryRecord) = Product(
        record.purchaseToken,
        record.skus[0],
        record.purchaseTime,
        "",
        null,
        15,
    )

    /**
     * Compares the old status with the new one using PurchaseStatus.equals; listeners run only
     * when they differ.
     */
    private fun updateState(state: PurchaseStatus) {
        if (pendingState.getAndSet(state) == state) return
        val message = "E changed to: $state"
        for (listener in listeners) {
            listener.onPurchaseStatusChanged(state)
        }
    }

    private fun computeEntitlements(snapshot: ProductRepository.VerifiedPurchases): PurchaseStatus {
        // SKUs that parseProType does not recognize map to null and match neither product.
        val pro = snapshot.verifiedIds.map { parseProType(it) }
        // The one-time entitlement also requires that the device is not restricted.
        val proInapp = ProProduct.PRO_IAP in pro && !DeviceState.isRestricted(context)
        val proSub = ProProduct.PRO_SUB in pro
        // True whenever the two counts differ. For example, 3 purchased ids and 2 verified ids
        // give true.
        val trialUsed = snapshot.purchasedIds.size != snapshot.verifiedIds.size

        // True when no purchase in the snapshot has a subscription SKU, for example only
        // "1.iap.pro.lifetime". Debug builds always report the offer as available.
        val subPending = !snapshot.purchases.any { parseProType(it.sku) == ProProduct.PRO_SUB }
        val trialFromStoreAvailable = subPending || DeviceState.isDebug()

        return PurchaseStatus(proInapp, proSub, trialUsed, trialFromStoreAvailable)
    }

    /**
     * Returns an empty list while the client is not ready. Otherwise it makes synchronous
     * owned-purchase queries for both types, treating a null list as empty.
     */
    private fun queryOwnedPurchases(): List<Purchase> {
        if (!isBillingReady2) return emptyList()
        val inapp = billingClient.queryPurchases("inapp").purchasesList ?: emptyList()
        val subs = billingClient.queryPurchases("subs").purchasesList
        return inapp + (subs ?: emptyList())
    }

    /**
     * Users without pro who can start a trial get trial wording, with the longer text while the
     * special offer runs. Everyone else gets the upgrade text.
     */
    private fun getUpgradeButtonTextRes(): Int {
        val state = getState()
        if (!state.isPro && state.canStartTrial) {
            if (isOfferActive()) {
                return R.string.sub_button_free_two_months_long
            }
            return R.string.sub_button_free_week_long
        }
        return R.string.upgrade_to_pro
    }

    /**
     * Purchases and products match by token alone; SKU differences are handled later in
     * syncPurchases.
     */
    private fun isSamePurchase(purchase: Purchase, product: Product): Boolean =
        purchase.purchaseToken == product.purchaseToken

    // Reconciles the stored products with the purchases the store reports; returns whether anything changed.
    private fun syncPurchases(purchases: List<Purchase>): Boolean {
        // Reads the table once, then splits by token. Example: the store reports tokens A and B
        // while the table holds B and C, so A is added, C is missing and B is matched.
        val stored = store.getAll()
        // Each current purchase paired with its stored record, if it has one.
        val matched = purchases.mapNotNull { purchase ->
            stored.firstOrNull { isSamePurchase(purchase, it) }?.let { purchase to it }
        }
        val added = purchases.filter { purchase -> stored.none { isSamePurchase(purchase, it) } }
        val missing = stored.filter { product -> purchases.none { isSamePurchase(it, product) } }

        var changed: Boolean
        // New products take their flags from toFlags; for example, a purchased and acknowledged
        // purchase gets 3. An insert failure is reported but still counts as a change.
        if (added.isNotEmpty()) {
            val newProducts = added.map {
                Product(it.purchaseToken, it.skus[0], it.purchaseTime, it.orderId, null, toFlags(it))
            }
            try {
                store.insertAll(newProducts)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            changed = true
        } else {
            changed = false
        }

        // A removed product counts as a change only when bit 1 is set and 0x10 is clear. Any
        // product that is not removed gets flag 8 and always counts.
        for (product in missing) {
            if (product.isRemoved) {
                if ((product.flags and 1) != 1 || (product.flags and 0x10) == 16) continue
            } else {
                // Stored purchases the store no longer reports get flag 8.
                try {
                    store.saveFlags(product.purchaseToken, product.flags or 8)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
            changed = true
        }

        // Changes to order id or purchase time are written but do not by themselves mark a change.
        // SKU, flag, token and acknowledgment differences do.
        for ((purchase, product) in matched) {
            if (purchase.skus[0] != product.sku) {
                logError(IllegalStateException("sku changed from: " + purchase.skus[0] + " to " + product.sku))
                try {
                    store.updateSku(purchase.purchaseToken, purchase.skus[0])
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
                changed = true
            }
            if (purchase.orderId != product.orderId) {
                try {
                    store.updateOrderId(purchase.purchaseToken, purchase.orderId)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
            if (purchase.purchaseTime != product.purchaseTime) {
                try {
                    store.updatePurchaseTime(purchase.purchaseToken, purchase.purchaseTime)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
            val oldFlags = product.flags
            // Bit 4 of the stored flags is kept, the rest comes from the purchase.
            val flags = oldFlags and 4 or toFlags(purchase)
            if (flags != oldFlags) {
                val message = "Flags changed: " + product.flags + " > " + flags
                try {
                    store.saveFlags(purchase.purchaseToken, flags)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
                changed = true
            }
            // A purchased product without 0x10 whose token is missing or due for refresh counts as
            // a change, so verification runs for it.
            if ((flags and 1) == 1 && (flags and 0x10) != 16 && product.needsTokenRefresh()) {
                changed = true
            }
            // In the library's states, 1 is PURCHASED and 2 is PENDING. A pending purchase loses
            // any stored token; every other state is logged.
            when (purchase.purchaseState) {
                1 -> if (!purchase.isAcknowledged) {
                    changed = true
                }
                2 -> if (product.jwt != null) {
                    try {
                        store.saveToken(purchase.purchaseToken, null)
                        changed = true
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                }
                else -> logError(SwitchCaseException(purchase.purchaseState))
            }
        }

        // The writes above still happen, but this device setting makes every sync report a change.
        if (DeviceState.forcePurchaseRefresh()) {
            return true
        }
        return changed
    }

    private fun isSubscriptionSku(sku: String): Boolean = parseProType(sku) == ProProduct.PRO_SUB

    /**
     * Call only on the main thread. The warning needs entitlement or grace mode, a connection and
     * a recorded error.
     */
    private fun updateWarningState() {
        LauncherUtil.assertOnMainThread()
        showWarning = (DeviceState.isLicenseGraceMode || getState().isEntitled) &&
            connected &&
            lastError != null
        // Dropping the error here means getLastError returns null whenever no warning is shown.
        if (!showWarning) lastError = null
        importComponent.sesameManager.refresh(PromptKind.PURCHASE_FAILED, this)
        listeners2.forEach { it.onUpdate() }
        val message = "updateWarningState; showWarning: $showWarning"
    }

    /**
     * Returns the flag that setRestoring writes, which restorePurchasesSuspend sets after a
     * restore.
     */
    fun isRestoring(): Boolean = historyLoaded

    /**
     * Example: a pending, unacknowledged purchase gives 0; a purchased, acknowledged one gives 3.
     */
    private fun toFlags(purchase: Purchase): Int {
        var flags = 0
        if (purchase.purchaseState == 1) flags = flags or 1
        if (purchase.isAcknowledged) flags = flags or 2
        return flags
    }

    /**
     * Returns true when the token is missing, cannot be parsed, lacks an expiry or issue time, or
     * is outside its validity window.
     */
    private fun Product.needsTokenRefresh(): Boolean {
        val jwt = this.jwt ?: return true

        val tmp = try {
            JWT(jwt)
        } catch (ex: Exception) {
            return true
        }

        val exp = tmp.expiresAt?.time ?: return true
        val iat = tmp.issuedAt?.time ?: return true

        val time = System.currentTimeMillis()
        if (time in iat..exp) {

            // Inside the window, a product that already requested a refresh is never due again,
            // even past the milestone.
            if (this.isRefreshRequested) return false

            // refresh once 80% of the token lifetime has passed
            val milestone = (exp - (exp - iat) * (1 - 0.8)).toLong()

            val message = "token will be refreshed after " + Date(milestone)

            // Example: issued at 0 and expiring at 10000 give a milestone of 10000 - 10000 * 0.2 =
            // 8000. At 8500 the result is true; at 5000 it is false.
            return time > milestone
        }

        return true
    }

    /**
     * Asserts the main thread, then moves the work into a coroutine.
     */
    private fun handleUpdatedPurchases(list: List<Purchase>) {
        LauncherUtil.assertOnMainThread()
        importComponent.launch { saveToken(list) }
    }

    // Stores what the store reports, then verifies and acknowledges what needs it.
    private suspend fun saveToken(list: List<Purchase>) {
        // The sync runs on IO, and verification starts only when it reports a change.
        val changed = withContext(Dispatchers.IO) { syncPurchases(list) }
        if (changed) setLoaded(true)
    }

    private val isBillingReady2: Boolean
        get() = billingClient.isReady

    /**
     * A missing remote value counts as off. The click in resolve sets onboarding bit 4, and the
     * client must be ready. A used trial also turns the promotion off.
     */
    private fun isPromoEligible(): Boolean {

        if (preferences.getBoolean("show_pro_promotion_in_home") != true) return false
        if (!isOfferActive()) return false
        val flags = importComponent.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0L)
        // onboarding flag 4 turns the promotion off
        if ((flags and 4L) == 4L) return false
        if (!this.isBillingReady2) return false
        if (getState().isExpired) return false
        return true
    }

    /**
     * Example: "3.sub.pro.yearly" gives PRO_SUB and "a.b" gives null. The match is case-sensitive,
     * and parts after the third are ignored.
     */
    fun parseProType(sku: String): ProProduct? {
        val parts = sku.split('.')
        if (parts.size < 3) return null
        if (parts[2] != "pro") return null
        return when (parts[1]) {
            "sub" -> ProProduct.PRO_SUB
            "iap" -> ProProduct.PRO_IAP
            else -> null
        }
    }

    fun addListener(listener: UpdateCallback) {
        if (!listeners2.contains(listener)) {
            listeners2.add(listener)
        }
    }
    /**
     * Uses the remote config value when present, otherwise the built-in lifetime SKU.
     */
    val iapSku: String
        get() = preferences.getString("sku_iap") ?: "1.iap.pro.lifetime"

    fun setRestoring(restoring: Boolean) {
        historyLoaded = restoring
    }
    /**
     * Failures from the history queries propagate as BRException; the caller decides whether to
     * show or log them.
     */
    private suspend fun restorePurchasesSuspend(): Boolean {
        val history = getPurchaseHistory()
        val purchases = withContext(Dispatchers.IO) { fetchStorePurchases() }

        // history records that have no stored product yet
        val iap = ArrayList<PurchaseHistoryRecord>()
        // Matching is by first SKU, not token, so a history record is skipped whenever any stored
        // product has the same SKU.
        for (item in history) {
            val res = purchases.any { item.skus[0] == it.sku }
            if (res) continue
            iap += item
        }
        var tmpFetch = iap.map(::buildPurchaseRecord)

        // Only active stored products have their flags rewritten.
        var purchases2 = ArrayList<Product>()
        for (item in purchases) {
            if (item.isActive) purchases2 += item
        }

        // Returns false without writing anything when there is no new record and no active stored
        // product.
        if (tmpFetch.isEmpty() && purchases2.isEmpty()) {
            return false
        }
        withContext(Dispatchers.IO) {
            acknowledgeRestoredPurchases(tmpFetch, purchases2)
        }
        // The restoring flag is set here and not cleared by this method.
        this.setRestoring(true)
        return true

    }

    // Restore already purchased items
    fun restorePurchases() {
        // Runs on importComponent's scope and shows the result as a long toast.
        importComponent.launch {
            val message = try {
                if (restorePurchasesSuspend()) R.string.purchases_restored else R.string.error_no_purchases_restored
            } catch (e: BRException) {
                // Only BRException is caught. A transient one shows the network message; other
                // exception types propagate.
                if (e.isTransient) R.string.error_no_network else R.string.error_unknown
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Forgets that the purchase history was read, so the next store connection reads it again
     * and the trial offer follows the store's answer.
     */
    fun resetTrial() {
        importComponent.preferences.edit().remove("dralalio.launcher.key.BPixDkGG9H").apply()
        billingManager.refresh()
    }

    fun toggle() {
        toggled = !toggled
    }

    // The free trial is available while the subscription history is empty
    suspend fun hasUserFreeTrial(): Boolean {
        // Any subscription history record, even an old one, makes this false. Query failures
        // propagate as BRException.
        return queryPurchases("subs").isEmpty()
    }

    /**
     * Returns null when the trial was used or the store offers none. Otherwise it gives the
     * two-month offer text while the special offer runs, else the one-week text.
     */
    fun getOfferText(): CharSequence? {
        val state = getState()
        if (state.isExpired || !state.isPending) return null
        return when {
            isOfferActive() -> context.getString(R.string.concatenation_dot,
                context.getString(R.string.purchase_special_offer), context.getString(R.string.sub_button_free_two_months))
            else -> context.getString(R.string.sub_button_free_week)
        }
    }

    // Acknowledges the store purchase of a cached product once it is purchased and not yet acknowledged
    internal suspend fun acknowledgeProduct(product: Product) {
        // Must run off the main thread. A fresh product fails the check with
        // IllegalStateException.
        LauncherUtil.assertOffMainThread(); check(!product.isFresh())
        val cached = purchases ?: throw PVException(6, product, RuntimeException("not cached"))
        // Matches the cached purchase by first SKU, so the first purchase with that SKU is used
        // even if its token differs.
        val purchase = cached.firstOrNull { purchase ->
            purchase.skus[0] == product.sku
        } ?: throw PVException(8, product, null)

        // Already acknowledged or non-purchased entries return quietly, so calling this twice for
        // one product is harmless.
        if (!purchase.isAcknowledged && purchase.purchaseState == 1) {
            acknowledgePurchase(purchase)
        }
    }

    /**
     * The current time is compared with the configured end date in epoch milliseconds.
     */
    fun isOfferActive(): Boolean = System.currentTimeMillis() < getSpecialOfferEndDate()

    suspend fun refreshJwtAndAcknowledgePurchases() {
        LauncherUtil.assertOffMainThread()

        val allProducts = store.getAll()

        // In test mode, any non-empty table makes every call fail with the first product.
        if (DeviceState.debug.isTestMode && allProducts.isNotEmpty()) {
            throw PVException(
                7,
                allProducts.first(),
                RuntimeException("This is a test.")
            )
        }

        // Products that are purchased, unacknowledged and not expired, keeping only the first per
        // SKU in table order.
        val needAcks = allProducts
            .filter { it.isPurchased && !it.isAcknowledged && !it.isExpired }
            .distinctBy { it.sku }

        // Products without an order id, such as those rebuilt from history, are never acknowledged
        // here.
        val nonConsumableNeedAcks = needAcks
            .filter { !it.isPending && it.orderId.isNotEmpty() && !it.isCanceled }

        // A product can be in both lists and then gets both acknowledgment and token work.
        val needTokenRefresh = needAcks
            .filter { it.needsTokenRefresh() }
        val message =
            "refreshJwtAndAcknowledgePurchases: toAcknowledge: $nonConsumableNeedAcks, toRefreshJwt: $needTokenRefresh"
        if (nonConsumableNeedAcks.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                nonConsumableNeedAcks.forEach { acknowledgeProduct(it) }
            }
        }
        if (needTokenRefresh.isNotEmpty()) {
            // The auth tokens are fetched once and shared by every product in the loop.
            val authTokens = AuthTokens.fetch(context, importComponent.preferences)
            for (product in needTokenRefresh) {
                val jwtNeedsUpdate = updateJwt(product, product.orderId, authTokens)
                // Pending products skip the follow-up refresh.
                if (!product.isPending && jwtNeedsUpdate) {
                    withContext(Dispatchers.IO) {
                        acknowledgeProduct(product)
                    }
                }
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    @Throws(PVException::class)
    internal suspend fun updateJwt(product: Product, accountId: String, mode: JwtRequest.Mode): Boolean {
        // This precondition sits outside the try, so a failure surfaces as IllegalStateException
        // rather than PVException.
        check(product.isActive && !product.isLocked)
        try {
            // The fetch may return null; the branches below handle a null token separately.
            val jwt = JwtClient.fetchJwt(importComponent.dispatcher, importComponent.threadUtils, product, accountId, mode)
            // An authorized product with a token must still appear in the store history of its
            // type. Otherwise this throws code 9, or code 0 for a transient query failure; an
            // unknown type gives code 10.
            if (product.isAuthorized && jwt != null) {
                val productType = toProductType(product.sku) ?: throw PVException(
                    10,
                    product,
                    null
                )

                check(
                    try {
                        queryPurchases(productType)
                    } catch (ex: BRException) {
                        throw PVException(
                            if (ex.isTransient) 0 else 9,
                            product,
                            ex
                        )
                    }.any { it.skus[0] == product.sku }
                ) { throw PVException(9, product, null) }
            }

            // The token is saved whenever it differs, so a null result clears a stored token.
            if (product.jwt != jwt) {
                store.saveToken(product.purchaseToken, jwt)
            }

            // With no token, an unauthorized product fails with code 3. An authorized one gains
            // flag 0x10 and the method returns false.
            if (jwt == null) {
                check(product.isAuthorized) { throw PVException(3, product, HttpException(401)) }
                store.saveFlags(product.purchaseToken, product.flags or 0x10)
                return false
            }

            // flag 0x20 is set after a retryable failure and cleared once the check succeeds
            if (product.isStale) {
                // Uses the flags read before this call. Example: 0x23 becomes 0x03.
                store.saveFlags(product.purchaseToken, product.flags and 0x20.inv())
            }

            return true
        } catch (ex: PVException) {
            // Only retryable failures mark the product with 0x20 before the error is rethrown.
            if (ex.isRetryable)
                store.saveFlags(product.purchaseToken, product.flags or 0x20)

            throw ex
        } catch (ex: Exception) {
            // Any other exception, including store write failures, is reported and wrapped with
            // code 5.
            ErrorReporter.report(ex)
            throw PVException(5, product, ex)
        }
    }

    /**
     * Prompt kinds other than these three throw SwitchCaseException.
     */
    override fun accepts(kind: PromptKind): Boolean =
        when (kind) {
            PromptKind.PURCHASE_COMPLETE -> isPending
            PromptKind.PURCHASE_FAILED -> showWarning
            PromptKind.PRO_PROMOTION -> isPromoEligible()
            else -> throw SwitchCaseException(kind)
        }

    /**
     * Query for SKU details async
     */
    suspend fun querySkuDetails(itemIds: List<String>, isSubs: Boolean): List<SkuDetails> =
        when {
            // An empty id list returns without a store call. Otherwise the response code is
            // ignored and a null list becomes empty, so a failed query yields an empty list
            // instead of an exception.
            itemIds.isEmpty() -> emptyList()
            else -> suspendCancellableCoroutine { continuation ->
                val requestBuilder = SkuDetailsParams.newBuilder()
                requestBuilder.setSkusList(itemIds)
                requestBuilder.setType(if (isSubs) "subs" else "inapp")
                billingClient.querySkuDetailsAsync(requestBuilder.build()) { _, list ->
                    continuation.resume(list.orEmpty())
                }
            }
        }

    /**
     * Only the result code is forwarded; the purchase list is dropped, and launchPurchaseFlow
     * queries owned purchases again instead.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        getHistoryChannel().trySend(result)
    }

    /**
     * Call only on the main thread. The new list is compared element by element with the cache,
     * and reset forces processing even when they are equal.
     */
    fun updatePurchases(reset: Boolean) {
        LauncherUtil.assertOnMainThread()
        val items = queryOwnedPurchases()

        if (items != purchases || reset) {
            purchases = items
            handleUpdatedPurchases(items)
        }
    }

    /**
     * Reads every product on IO and shows their toString values separated by blank lines. The copy
     * button puts that same text on the clipboard, labeled with the dialog title.
     */
    fun showPurchaseHistory(activity: Activity) {
        importComponent.launch {
            val orderId = activity.getString(R.string.dialog_debug_order_id)
            val content = withContext(Dispatchers.IO) {
                store.getAll().joinToString(
                    separator = "\n\n",
                    transform = {
                        it.toString()
                    }
                )
            }
            val dialog = android.app.AlertDialog.Builder(activity)
            dialog.setTitle(orderId)
            dialog.setMessage(content)
            dialog.setPositiveButton(R.string.dialog_debug_copy) { _, _ ->
                val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText(orderId, content))
            }
            dialog.setNegativeButton(R.string.button_cancel, null)
            dialog.show()
        }
    }

    fun isBillingReady(): Boolean {
        return billingReady
    }

    fun isSubscriptionsSupported(): Boolean {
        return billingReady2
    }

    // Runs the request and hands the response body text to [success]; the response is always closed.
    fun <T> requestAndParse(
        request: ServerRequest,
        success: (String) -> T
    ): T {
        // A non-200 status throws HttpException from executeRequest before any body is read. A
        // null body or read failure becomes a ServerConnectionException.
        return executeRequest(request)
            .use { response ->
                val body = try {
                    response.body?.string()
                        ?: throw ServerConnectionException(true, null, "response body null")
                } catch (e: IOException) {
                    throw ServerConnectionException(true, e)
                }
                success(body)
            }
    }

    fun setLastError(error: PVException) {
        lastError = error
    }

    /**
     * Runs the two queries in sequence; a failure of either throws and discards the other's
     * result.
     */
    suspend fun getPurchaseHistory(): List<PurchaseHistoryRecord> {
        val purchasesInApp = queryPurchases(BillingClient.SkuType.INAPP)
        val purchasesSubs = queryPurchases(BillingClient.SkuType.SUBS)

        return purchasesInApp + purchasesSubs
    }

    fun getSpecialOfferEndDate(): Long {
        // Uses the fixed fallback when remote config has no value.
        return preferences.getLong("special_offer_end_date") ?: 1601510400000L
    }

    fun setHistoryLoading(loading: Boolean) {
        this.historyLoading = loading
    }

    private fun getHistoryChannel(): Channel<BillingResult> {
        return historyChannel.value
    }

    fun getSubscriptionSku(): String {
        if (isOfferActive()) {
            return preferences.getString("special_offer_sku_sub") ?: "4.sub.pro.yearly"
        }
        return preferences.getString("sku_sub") ?: "3.sub.pro.yearly"
    }

    val label: CharSequence get() = context.getString(getUpgradeButtonTextRes())

    val isSubscribed: Boolean get() = loading

	/**
	 * Has a side effect: when the client is not ready, it asks billingManager to refresh and
	 * returns false. Callers must check again later.
	 */
	val isReadyToPurchase: Boolean
        get() {
			if (isBillingReady2) {
				return true
			}

			billingManager.refresh()
			return false
		}

    /**
     * Writes billingReady, which isBillingReady returns.
     */
    fun setLoading(loading: Boolean) {
        billingReady = loading
    }

    /**
     * Each call starts with a fresh retry delay of 1000 ms and zero attempts.
     */
    fun startConnection() {
        val latest = Ref.LongRef()
        latest.element = 1000L

        val resultCounter = Ref.IntRef()
        resultCounter.element = 0

        val lastResponseCode = Ref.IntRef()
        lastResponseCode.element = 0

		// Stays true until the coroutine ends. connected is reset so the loop runs, and the
		// warning is hidden while disconnected.
		billingReady = true
        connected = false
        updateWarningState()
        // Cancelling the previous job leaves at most one connection loop running.
        job?.cancel()
        job = importComponent.launch(block = StartConnectionCoroutine(this, latest, lastResponseCode, resultCounter, null))
    }

    /**
     * Connects the billing client, retrying with a doubling delay from [latest] ms; [resultCounter]
     * counts the attempts and [lastResponseCode] keeps the last response code.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun StartConnectionCoroutine(
        model: PurchaseModel,
        latest: Ref.LongRef,
        lastResponseCode: Ref.IntRef,
        resultCounter: Ref.IntRef,
        unused: Any?,
    ): suspend CoroutineScope.() -> Unit = {
        while (!model.connected && resultCounter.element < 5) {
            // Bounds the loop to five connect attempts per startConnection call.
            resultCounter.element++
            val result = model.billingManager.connect()
            lastResponseCode.element = result.responseCode
            // After the loop, billingReady is cleared and the warning refreshed. A forced purchase
            // update runs only if a connection was made.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                model.connected = true
                model.billingReady2 =
                    model.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode ==
                        BillingClient.BillingResponseCode.OK
            } else {
                // Example: repeated failures wait 1000, 2000, 4000, 8000 and 16000 ms, then the
                // attempt limit ends the loop after about 31 seconds.
                delay(latest.element)
                latest.element = (latest.element * 2).coerceAtMost(16000L)
            }
        }
        model.billingReady = false
        model.updateWarningState()
        if (model.connected) model.updatePurchases(true)
    }

    /**
     * The purchase must be PURCHASED and unacknowledged, or check throws. The call suspends until
     * the client's callback answers.
     */
    suspend fun acknowledgePurchase(purchase: Purchase) {
        val string = "tryAcknowledgePurchase: $purchase"
        check(!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        suspendCancellableCoroutine<Unit> { cont ->
            val paramsBuilder = AcknowledgePurchaseParams.newBuilder()
            val acknowledgePurchaseParams = paramsBuilder.setPurchaseToken(purchase.purchaseToken).build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { result ->
                // A failure resumes with the billing result.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    cont.resume(Unit)
                } else {
                    // Callers catch BRException to tell transient failures from others.
                    cont.resumeWithException(BRException(result))
                }
            }
        }
    }

    fun removeUpdateCallback(callback: UpdateCallback?) {
        listeners2.remove(callback)
    }

    /**
     * Example: "1.iap.pro.lifetime" gives "inapp" and "3.sub.pro.yearly" gives "subs"; anything
     * else gives null.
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

    /**
     * Reads purchase history for one type, not the owned list, and suspends until
     * PurchaseHistoryCallback resumes it.
     */
    suspend fun queryPurchases(productType: String): List<PurchaseHistoryRecord> {
        return suspendCancellableCoroutine { cont ->
            billingClient.queryPurchaseHistoryAsync(productType, PurchaseHistoryCallback(cont))
        }
    }

    fun getLastError(): PVException? {
        return lastError
    }

    fun openSubscriptionManagement() {
        var subscription: Purchase? = null
        val purchaseList = purchases.orEmpty()
        var found = false
        var subscriptionSku: String? = null
        val subIterator = purchaseList.iterator()
        // Only a single subscription purchase is used; with more than one, none is picked
        while (subIterator.hasNext()) {
            val purchase = subIterator.next()
            if (isSubscriptionSku(purchase.skus[0])) {
                if (!found) {
                    subscription = purchase
                    found = true
                } else {
                    subscription = null
                    break
                }
            }
        }

        subscription?.let { purchase ->
            subscriptionSku = purchase.skus[0]
        }


        // Without exactly one subscription SKU, the general subscriptions page opens. Otherwise
        // the page for that SKU and this app's package opens.
        val url = if (subscriptionSku.isNullOrEmpty()) {
            "https://play.google.com/store/account/subscriptions"
        } else {
            String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=dralalio.launcher", subscriptionSku)
        }

        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            .setData(Uri.parse(url)))
    }

    /**
     * The result of launchBillingFlow is not checked; the method waits for the next result
     * onPurchasesUpdated puts on the channel.
     */
    suspend fun launchPurchaseFlow(activity: Activity, details: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
        billingClient.launchBillingFlow(activity, billingFlowParams)
        // receive takes the oldest queued result, which may have been queued before this flow
        // began.
        val responseAndPurchases = getHistoryChannel().receive()
        val responseCode = responseAndPurchases.responseCode
        val string = "onPurchasesUpdated; response code: $responseCode"
        when (responseCode) {
            // Only OK returns normally; every other code ends in BRException after its handling
            // below.
            BillingClient.BillingResponseCode.OK -> {
                billingReady2 = false
                updatePurchases(true)
                return
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                ErrorReporter.report(BRException(responseAndPurchases))
                billingManager.refresh()
            }

            // Already-owned items refresh the cached purchases without forcing a sync when the
            // list is unchanged.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                updatePurchases(false)
            }

            // These codes are not reported, but they still throw to the caller.
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> {}
            else -> ErrorReporter.report(BRException(responseAndPurchases))
        }

        throw BRException(responseAndPurchases)
    }

    fun clearPurchases() {
        // The store is cleared on the IO dispatcher first, and only after that finishes is the
        // loading flag set, so loading never starts while old purchases remain.
        importComponent.launch {
            withContext(Dispatchers.IO) {
                store.clear()
            }
            setLoading(true)
        }
    }

    /**
     * Both failure and completion buttons open the upgrade screen. The promotion click logs an
     * event and sets onboarding bit 4, which makes isPromoEligible false afterwards.
     */
    override fun resolve(context: AnswerButton.AnswerButtonContext): AnswerButton {
        return when (context.settings.promptKind) {
            PromptKind.PURCHASE_FAILED -> AnswerButton(
                buttonContext = context,
                labelRes = R.string.purchase_failed,
                iconRes = R.drawable.ic_error_outline_24px,
                clickListener = { _, _ ->
                    importComponent.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
                },
            )
            PromptKind.PURCHASE_COMPLETE -> AnswerButton(
                buttonContext = context,
                labelRes = R.string.purchase_verification_complete,
                iconRes = R.drawable.ic_outline_niagara,
                clickListener = { _, _ ->
                    importComponent.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
                },
            )
            PromptKind.PRO_PROMOTION -> AnswerButton(
                buttonContext = context,
                label = this.context.getString(
                    R.string.concatenation_dot,
                    this.context.getText(R.string.purchase_special_offer),
                    this.context.getText(R.string.sub_button_free_two_months_long),
                ),
                buttonRes = R.string.button_more,
                iconRes = R.drawable.ic_outline_niagara,
                clickListener = { _, _ ->
                    context.host.analytics.logEvent("open_pro_promotion_in_home")
                    val prefs = context.host.preferences
                    prefs.edit().putLong("dralalio.launcher.key.ONBOARDING_FLAGS",
                        prefs.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0L) or 4L).apply()
                    importComponent.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
                },
            )
            else -> throw SwitchCaseException(context.settings.promptKind)
        }
    }

    /**
     * Reads the table on the calling thread. It returns the token of the valid product with the
     * latest purchase time, or null if none has one.
     */
    fun getLatestPurchaseToken(): String? {
        return store.getAll()
            .filter { it.isValid() && it.jwt != null }
            .maxByOrNull { it.purchaseTime }?.jwt
    }

    /**
     * IO and IllegalStateException failures become ServerConnectionException. Any status other
     * than 200, even 204, becomes HttpException.
     */
    fun executeRequest(request: ServerRequest): ServerResponse {
        val response = try {
            importComponent.threadUtils.newCall(request).execute()
        } catch (e: IOException) {
            throw ServerConnectionException(true, e)
        } catch (e: IllegalStateException) {
            throw ServerConnectionException(true, e)
        }
        return if (response.code == HttpURLConnection.HTTP_OK) response
        else throw HttpException(response.code)
    }

    /**
     * The continuation is held weakly, so a result that arrives after it is collected is dropped.
     */
    inner class SkuDetailsCallback(cont: CancellableContinuation<List<SkuDetails>>) : SkuDetailsResponseListener {
        private val continuation = WeakReference(cont)
        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
            when (val responseCode = billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK ->
                    continuation.get()?.resume(skuDetailsList ?: emptyList())
                else -> {
                    // Reconnect after a lost connection; log errors other than unavailable service or generic errors
                    if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        billingManager.reconnect()
                    } else if (responseCode != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE &&
                        responseCode != BillingClient.BillingResponseCode.ERROR) {
                        ErrorReporter.logException(BRException(billingResult))
                    }
                    continuation.get()?.let {
                        it.resumeWithException(BRException(billingResult))
                    }
                }
            }
        }
    }

    /**
     * The continuation is held weakly. OK resumes with the records or an empty list; other codes
     * reconnect or log before resuming with BRException.
     */
    inner class PurchaseHistoryCallback(cont: CancellableContinuation<List<PurchaseHistoryRecord>>) : PurchaseHistoryResponseListener {
        private val continuation = WeakReference(cont)
        /**
         * Guards against resuming the continuation twice, which would throw.
         */
        private var responded: Boolean = false
        override fun onPurchaseHistoryResponse(billingResult: BillingResult, historyRecordList: MutableList<PurchaseHistoryRecord>?) {
            // Only the first response is handled
            if (!responded) {
                responded = true
                when (val responseCode = billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK ->
                        continuation.get()?.resume(historyRecordList ?: emptyList())
                    else -> {
                        // Reconnect after a lost connection; log errors other than unavailable service or generic errors
                        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            billingManager.reconnect()
                        } else if (responseCode != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE &&
                            responseCode != BillingClient.BillingResponseCode.ERROR) {
                            ErrorReporter.logException(BRException(billingResult))
                        }
                        continuation.get()?.let {
                            it.resumeWithException(BRException(billingResult))
                        }
                    }
                }
            }
        }
    }
}
