package app.launcher

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.BRException
import dralalio.launcher.util.Checks
import dralalio.launcher.util.PVException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

class PurchaseModel(
    private val context: Context,
    private val scope: AppComponent,
) : com.android.billingclient.api.GEwYEJPTrdcxaV7E, PurchaseCallbacks {

    private var job: kotlinx.coroutines.dfnKldvnSMQl4d0gHT2M? = null
    private var toggled = false
    private val store: PurchaseStore
    private val delegate: kotlin.vPOaqsQXtsZEIFAi6wqEbxJwZD<*>
    private var billingClient: com.android.billingclient.api.ajZALpOAuL0KMb? = null
    private var cachedPurchases: List<com.android.billingclient.api.PKtOMbA18wJgGLjsd>? = null
    private var listeners2 = ArrayList<PurchaseUpdateListener>(2)
    private val products: ProductSet
    private var pendingState = AtomicReference<PurchaseResult>()

    // Restore already purchased items
    fun restorePurchases() {
        scope.launch {
            // A transient billing failure is reported as a network error, any other billing
            // failure as unknown; the toast is shown in both outcomes.
            val message = try {
                if (syncPurchases()) R.string.purchases_restored else R.string.error_no_purchases_restored
            } catch (e: BRException) {
                if (e.isTransient()) R.string.error_no_network else R.string.error_unknown
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    fun toggle() {
        toggled = !toggled
    }

    // The free trial is available while the subscription history is empty
    suspend fun hasUserFreeTrial(): Boolean {
        return queryPurchases("subs").isEmpty()
    }

    fun getOfferText(): CharSequence? {
        val state = getState()
        // No offer text is shown once the state has expired or when it is not pending.
        if (state.isExpired() || !state.isPending()) return null
        return when {
            isOfferActive() -> context.getString(R.string.concatenation_dot,
                context.getString(R.string.purchase_special_offer), context.getString(R.string.sub_button_free_two_months))
            else -> context.getString(R.string.sub_button_free_week)
        }
    }

    // Acknowledges the store purchase of a cached product once it is purchased and not yet acknowledged
    internal suspend fun acknowledgeProduct(product: Product) {
        Checks.verify(); check(!product.isFresh())
        // A product must be cached before it can be matched against the current store purchases.
        if (product.isUncached()) throw PVException(6, product, RuntimeException("not cached"))
        // Matches the store purchase whose product id equals the product's id; with no match the
        // call fails with code 8 instead of acknowledging anything.
        val purchase = currentPurchases().firstOrNull { purchase ->
            purchase.aG5BtjPYgZi8U() == product.productId
        } ?: throw PVException(8, product, null)

        // Acknowledges only when the purchase is not yet acknowledged and its state equals 1; any
        // other state is left as it is.
        if (!purchase.NU4tlrnIjYnlD3hZfA() && purchase.czmWQfhgCzht4eOD80OHy() == 1) {
            acknowledgePurchase(purchase)
        }
    }

    fun getState(): PurchaseResult = pendingState.get()

    /**
     * The offer stays active until the current wall-clock time reaches the end date.
     */
    fun isOfferActive(): Boolean = System.currentTimeMillis() < getSpecialOfferEndDate()
}
