package app.launcher

import android.content.Context
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.DebugUtils
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.PVException
import com.android.billingclient.api.GEwYEJPTrdcxaV7E
import com.android.billingclient.api.PKtOMbA18wJgGLjsd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference

class PurchaseModel(private val context: Context) : GEwYEJPTrdcxaV7E,
    PurchaseCallbacks {
    private var purchases: List<PKtOMbA18wJgGLjsd>? = null
    private var isPending = false
    private var billingReady = false
    private var historyLoaded = false

    private var billingClient: com.android.billingclient.api.ajZALpOAuL0KMb? = null

    private val importComponent: AppComponent
    private val purchaseStore: PurchaseStore
    private val scope: Lazy<CoroutineScope>

    private val listeners = ArrayList<PurchaseListener>()
    private var listeners2 = ArrayList<PurchaseUpdateListener>()

    private var pendingState: AtomicReference<PurchaseResult>? = null
    private var connected = false
    private var lastError: PVException? = null

    private var job: kotlinx.coroutines.dfnKldvnSMQl4d0gHT2M? = null

    private var billingReady2 = false
    private var loading = false

    suspend fun refreshJwtAndAcknowledgePurchases() {
        DebugUtils.checkInit()

        val allProducts = purchaseStore.getProducts()

        // In test mode with any stored product, this always throws a PVException with code 7
        // before any acknowledgement or token refresh runs; with no products it falls through.
        if (DeviceState.debug.isTestMode && allProducts.isNotEmpty()) {
            throw PVException(
                7,
                allProducts.toErrorCode(),
                RuntimeException("This is a test.")
            )
        }

        // Candidates are purchased, not yet acknowledged and not expired, reduced to one entry per
        // product id.
        val needAcks = allProducts
            .filter { it.isPurchased && !it.isAcknowledged && !it.isExpired }
            .distinctProductId()

        // Only settled purchases are acknowledged: pending, canceled or order-less entries are
        // held back and stay in needAcks for a later pass.
        val nonConsumableNeedAcks = needAcks
            .filter { !it.isPending && it.orderId != null && !it.isCanceled }

        val needTokenRefresh = needAcks
            .filter { needsTokenRefresh(it) }
        val message =
            "refreshJwtAndAcknowledgePurchases: toAcknowledge: $nonConsumableNeedAcks, toRefreshJwt: $needTokenRefresh"
        // Acknowledgements run one after another on the given dispatcher; a throw stops the rest
        // and skips the token refresh below.
        if (nonConsumableNeedAcks.isNotEmpty()) {
            withContext(Dispatchers.czmWQfhgCzht4eOD80OHy()) {
                nonConsumableNeedAcks.forEach { acknowledgeProduct(it) }
            }
        }
        if (needTokenRefresh.isNotEmpty()) {
            // Tokens are fetched once and shared by every product in the loop rather than per
            // product.
            val authTokens = AuthTokens.fetch(context, importComponent.preferences)
            for (product in needTokenRefresh) {
                // updateJwt runs for every product needing a refresh, pending ones included; its
                // result only gates the follow-up call.
                val jwtNeedsUpdate = updateJwt(product, product.orderId, authTokens)
                // Pending products skip the follow-up refresh.
                if (!product.isPending && jwtNeedsUpdate) {
                    withContext(Dispatchers.czmWQfhgCzht4eOD80OHy()) {
                        refreshJwtForProduct(product, this, authTokens)
                    }
                }
            }
        }
    }

}
