package app.launcher

import android.content.Context
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.AppReceiver
import dralalio.launcher.util.BRException
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.PVException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.reportError
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class PurchaseModel : PurchasesUpdatedListener, PromptStateProvider {
    private val context: Context
    private val preferences: RemoteConfigWrapper
    private val scope2: AppComponent

    private lateinit var billingClient: BillingClient
    private val billingManager: BillingManager
    private var purchases: List<Purchase>? = null

    private var historyLoaded = false
    private var isPending = false
    private val listeners: ArrayList<PurchaseListener> = ArrayList()
    private var loading = false
    private var pendingState: AtomicReference<PurchaseStatus>
    private val store: PurchaseStore
    private var job: kotlinx.coroutines.dfnKldvnSMQl4d0gHT2M? = null
    private var lastError: PVException? = null
    private val lazyValue: Lazy<*>
    private var stateListeners: ArrayList<StateListener>

    @Suppress("BlockingMethodInNonBlockingContext")
    @Throws(PVException::class)
    internal suspend fun updateJwt(product: Product, accountId: String, mode: JwtRequest.Mode): Boolean {
        // Requires an active, unlocked product; otherwise check throws IllegalStateException,
        // which the generic handler below rewraps as PVException code 5.
        check(product.active && !product.locked)
        try {
            val jwt = JwtClient.fetchJwt(scope2.dispatcher, scope2.threadUtils, product, accountId, mode)
            if (product.isAuthorized && jwt != null) {
                val productType = toProductType(product.productId) ?: throw PVException(
                    10,
                    product,
                    null
                )

                // An authorized product with a token must appear in purchase history; absence
                // raises code 9.
                check(
                    try {
                        queryPurchaseHistory(productType)
                    } catch (ex: BRException) {
                        // A transient history failure maps to code 0 and any other to code 9, so
                        // only the first kind is marked retryable by the handler below.
                        throw PVException(
                            if (ex.isTransient) 0 else 9,
                            product,
                            ex
                        )
                    }.any { it.C8xHhEJaZaWiinc8bYp() == product.productId }
                ) { throw PVException(9, product, null) }
            }

            // The token is saved even when null, so a lost token clears the stored one before the
            // null branch runs.
            if (product.token != jwt) {
                store.saveToken(product.accountId, jwt)
            }

            if (jwt == null) {
                // A null token is only acceptable for an unauthorized product; an authorized one
                // fails as code 3 with an HTTP 401 cause.
                check(product.isAuthorized) { throw PVException(3, product, HttpException(401)) }
                store.saveFlags(product.accountId, product.flags or 0x10)
                return false
            }

            // flag 0x20 is set after a retryable failure and cleared once the check succeeds
            if (product.isStale) {
                store.saveFlags(product.accountId, product.flags and 0x20.inv())
            }

            return true
        } catch (ex: PVException) {
            // Marks the product stale on retryable failures before rethrowing, so the next
            // successful call clears flag 0x20.
            if (ex.isRetryable)
                store.saveFlags(product.accountId, product.flags or 0x20)

            throw ex
        } catch (ex: Exception) {
            ex.reportError()
            throw PVException(5, product, ex)
        }
    }

    override fun isPromptActive(kind: PromptKind): Boolean =
        when (kind) {
            PromptKind.PURCHASE_COMPLETE -> isPending
            PromptKind.PURCHASE_FAILED -> loading
            PromptKind.PRO_PROMOTION -> isPromoEligible()
            else -> throw SwitchCaseException(kind)
        }

    /**
     * Query for SKU details async
     */
    suspend fun querySkuDetails(itemIds: List<String>, isSubs: Boolean): List<SkuDetails> =
        when {
            // An empty id list returns at once without touching billingClient.
            itemIds.isEmpty() -> emptyList()
            else -> suspendCancellableCoroutine { continuation ->
                val client = billingClient
                val requestBuilder = SkuDetailsParams.newBuilder()
                requestBuilder.setSkusList(itemIds)
                requestBuilder.setType(if (isSubs) "subs" else "inapp")
                // The billing result code is ignored; a null list resumes with an empty list, so
                // failures look like no results.
                client.querySkuDetailsAsync(requestBuilder.build()) { _, list ->
                    continuation.resume(list.orEmpty())
                }
            }
        }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        getHistoryChannel().oQ2hYb6HQ6x2WjM4rv(result)
    }

    fun updatePurchases(reset: Boolean) {
        AppReceiver.isOrphan()
        val items = queryPurchases()

        // Reprocesses only when the purchase list changed, unless reset forces it.
        if (items != purchases || reset) {
            purchases = items
            handleUpdatedPurchases(items)
        }
    }
}
