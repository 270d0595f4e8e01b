package app.launcher

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.GEwYEJPTrdcxaV7E
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import java.util.concurrent.atomic.AtomicReference

class PurchaseModel(
    private val appComponent: AppComponent,
    private val store: PurchaseStore,
    private val preferences: RemoteConfigWrapper,
    private val context: Context,
    private val lazyDelegate: kotlin.vPOaqsQXtsZEIFAi6wqEbxJwZD,
    private val productLoader: ProductLoader,
) : GEwYEJPTrdcxaV7E, PurchaseCallbacks {

    private var setupStarted = false
    private var billingReady = false

    private lateinit var billingClient: BillingClient

    private lateinit var pendingState: AtomicReference<PurchaseResult>
    private val listeners = ArrayList<PurchaseListener>()

    interface PurchaseListener {
        fun onResult(state: PurchaseResult)
    }

    private fun buildPurchaseRecord(record: PurchaseHistoryRecord) = Product(
        record.purchaseToken,
        record.sku,
        record.purchaseTime,
        "",
        null,
        15,
    )

    private fun updateState(state: PurchaseResult) {
        // Listeners are notified only when the new state differs from the previous one, so
        // repeated identical states stay silent.
        if (pendingState.getAndSet(state) == state) return
        val message = "E changed to: $state"
        for (listener in listeners) {
            listener.onResult(state)
        }
    }

    private fun computeEntitlements(snapshot: ProductRepository.ProductSnapshot): PurchaseResult {
        val pro = snapshot.skus.map { parseProType(it) }
        // The in-app purchase does not grant pro on a restricted device, but a subscription still
        // does.
        val proInapp = ProProduct.PRO_IAP in pro && !DeviceState.isRestricted()
        val proSub = ProProduct.PRO_SUB in pro
        // A trial counts as used when the snapshot has fewer or more details than SKUs.
        val trialUsed = snapshot.details.size != snapshot.skus.size

        // A trial is offered when no stored product parses as a subscription; debug builds always
        // allow it.
        val subPending = !snapshot.products.any { parseProType(it.sku) == ProProduct.PRO_SUB }
        val trialFromStoreAvailable = subPending || DeviceState.isDebug()

        return PurchaseResult(proInapp, proSub, trialUsed, trialFromStoreAvailable)
    }

    private fun queryOwnedPurchases(): List<Purchase> {
        // Before billing is ready, no purchases are reported, so callers see an empty list rather
        // than an error.
        if (!isBillingReady2()) return emptyList()
        val inapp = billingClient.queryPurchases("inapp").purchasesList ?: emptyList()
        val subs = billingClient.queryPurchases("subs").purchasesList
        return inapp + (subs ?: emptyList())
    }

    private fun getUpgradeButtonTextRes(): Int {
        val state = getState()
        // Trial wording appears only for non-pro users who can start a trial; the offer picks the
        // longer trial text.
        if (!state.isPro && state.canStartTrial) {
            if (isOfferActive()) {
                return R.string.sub_button_free_two_months_long
            }
            return R.string.sub_button_free_week_long
        }
        return R.string.upgrade_to_pro
    }

    private fun isSamePurchase(purchase: Purchase, product: Product): Boolean =
        purchase.purchaseToken == product.purchaseToken

    // Reconciles the stored products with the purchases the store reports; returns whether anything changed.
    private fun syncPurchases(purchases: List<Purchase>): Boolean {
        val stored = store.getAll()
        // Each current purchase paired with its stored record, if it has one.
        val matched = purchases.mapNotNull { purchase ->
            stored.firstOrNull { isSamePurchase(purchase, it) }?.let { purchase to it }
        }
        val added = purchases.filter { purchase -> stored.none { isSamePurchase(purchase, it) } }
        val missing = stored.filter { product -> purchases.none { isSamePurchase(it, product) } }

        var changed: Boolean
        if (added.isNotEmpty()) {
            val newProducts = added.map {
                Product(it.purchaseToken, it.sku, it.purchaseTime, it.orderId, null, toFlags(it))
            }
            try {
                store.insertAll(newProducts)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            // Store failures are reported but do not stop reconciliation, so a change is returned
            // even when the insert threw.
            changed = true
        } else {
            changed = false
        }

        for (product in missing) {
            if (product.isRemoved) {
                // A removed product that is missing counts as a change only while bit 1 is set and
                // bit 0x10 is clear; otherwise it is skipped and leaves the result untouched.
                if ((product.flags and 1) != 1 || (product.flags and 0x10) == 16) continue
            } else {
                // Stored purchases the store no longer reports get flag 8.
                try {
                    store.updateFlags(product.purchaseToken, product.flags or 8)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
            changed = true
        }

        for ((purchase, product) in matched) {
            if (purchase.sku != product.sku) {
                logError(IllegalStateException("sku changed from: " + purchase.sku + " to " + product.sku))
                try {
                    store.updateSku(purchase.purchaseToken, purchase.sku)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
                changed = true
            }
            // Order id and purchase time are updated silently and never count as a change on their
            // own.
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
                    store.updateFlags(purchase.purchaseToken, flags)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
                changed = true
            }
            // An active product (bit 1 set, bit 0x10 clear) whose token needs refreshing reports a
            // change without writing anything to the store.
            if ((flags and 1) == 1 && (flags and 0x10) != 16 && needsTokenRefresh(product)) {
                changed = true
            }
            when (purchase.purchaseState) {
                // A purchased state (1) that is not yet acknowledged reports a change so the
                // caller processes it again.
                1 -> if (!purchase.isAcknowledged) {
                    changed = true
                }
                // For a pending state (2) the stored ack token is cleared, and the change counts
                // only if the clear succeeds.
                2 -> if (product.ackToken != null) {
                    try {
                        store.updateAckToken(purchase.purchaseToken, null)
                        changed = true
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                }
                else -> logError(SwitchCaseException(purchase.purchaseState))
            }
        }

        // The forced refresh overrides the computed result, so callers always see a change while
        // it is on.
        if (DeviceState.forcePurchaseRefresh()) {
            return true
        }
        return changed
    }

    private fun isSubscriptionSku(sku: String): Boolean = parseProType(sku) == ProProduct.PRO_SUB
}
