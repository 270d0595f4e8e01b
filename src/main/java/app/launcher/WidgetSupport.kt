package app.launcher

import androidx.lifecycle.Observer
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.util.BRException
import dralalio.launcher.util.LazyUtil
import dralalio.launcher.util.PVException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PKtOMbA18wJgGLjsd
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetSupport(private val importComponent: AppComponent, database: DatabaseSnapshot) : PurchasesUpdatedListener, PurchaseCallbacks {
    interface PurchaseListener {
        fun onResultChanged(purchase: PurchaseResult)
    }

    interface UpdateCallback {
        fun onUpdate()
    }

    private val store = importComponent.getModels().getPurchaseStore()
    private val preferences = importComponent.getSaveSystem()
    private val context = importComponent.getContext()
    private val scope by LazyUtil.fastLazy { MainScope() }
    /**
     * Passing this as the listener routes purchase updates back into this class.
     */
    private var billingClient: BillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
    private var purchases: List<PKtOMbA18wJgGLjsd> = emptyList()
    private var listeners2 = ArrayList<UpdateCallback>()
    private var loading = false
    private val listeners = ArrayList<PurchaseListener>()
    private var billingReady2 = false
    private var pendingState: AtomicReference<PurchaseResult>
    private var isPending = false
    /**
     * On each call this callback may start the history check, then registers for PRO_PROMOTION
     * prompts, marks loading done and notifies listeners.
     */
    private val billingManager: BillingManager = BillingManager(importComponent, this.billingClient, fun() {
        val preferences = importComponent.getSharedPreferences()
        // The history check only runs until it has succeeded once
        if (!preferences.getBoolean("dralalio.launcher.key.BPixDkGG9H", false)) {
            importComponent.launch {
                try {
                    // The flag is written only when checkPurchaseHistory returns true, so a false
                    // result or a BRException leaves it unset and the check runs again the next
                    // time this callback fires.
                    if (checkPurchaseHistory()) {
                        val edit = importComponent.getSharedPreferences().edit()
                        edit.putBoolean("dralalio.launcher.key.BPixDkGG9H", true)
                        edit.apply()
                    }
                } catch (e: BRException) {
                    e.printStackTrace()
                }
            }
        }
        importComponent.getPromptManager().register(PromptKind.PRO_PROMOTION, this)
        this.setLoaded(true)
        this.notifyListeners()
    })
    private var loading2 = false
    private var connected = false
    private var billingReady = false
    private var job: kotlinx.coroutines.dfnKldvnSMQl4d0gHT2M? = null
    private var lastError: PVException? = null

    init {
        // The first state is built from the database snapshot so pendingState holds a value before
        // the store observer delivers anything.
        val productRepository = ProductRepository.load(this, importComponent, database.getPurchases(), true)
        this.pendingState = AtomicReference(toPurchaseResult(productRepository))
        this.store.getPurchases().aG5BtjPYgZi8U(Observer<List<Product>> { products ->
            importComponent.launch {
                // The repository is built on another dispatcher, and the result is used back in
                // this coroutine.
                val result = withContext(Dispatchers.oQ2hYb6HQ6x2WjM4rv()) {
                    ProductRepository.load(this@WidgetSupport, importComponent, products)
                }
                val keys = result.getKeysToClear()
                // Preferences are cleared and loading is marked done only when there are keys to
                // clear. An empty list skips both.
                if (keys.isNotEmpty()) {
                    withContext(Dispatchers.eARaL7b3z5z8ZLnxbVk()) {
                        for (key in keys) {
                            preferences.put(key, null)
                        }
                    }
                    setLoaded(true)
                }
                // The new result is published only after the stale keys are cleared, and listeners
                // are told afterwards.
                updatePurchaseResult(toPurchaseResult(result))
                notifyListeners()
            }
        })
    }
}
