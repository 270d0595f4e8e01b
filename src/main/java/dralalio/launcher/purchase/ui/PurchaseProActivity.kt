/*
 * The activity is its own main-thread coroutine scope. onCreate registers it as a purchase
 * listener, queries both store details one after the other, then builds the sheet. Every purchase
 * status change rebuilds the sheet. flowState tracks the stage shown: not ready, buy choices,
 * buying, verifying, or bought. onDestroy unregisters the listener and cancels the scope.
 */
package dralalio.launcher.purchase.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.launcher.NothingPurchasedSheet
import app.launcher.PurchaseModel
import app.launcher.PurchaseSheet
import com.android.billingclient.api.SkuDetails
import common.PurchaseFlow
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.BRException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The pro screen: loads the store's details of the one-time purchase and the subscription and
 * shows the purchase sheet; its buttons start the store's purchase flow. Pro comes only from the
 * purchase model's verified state.
 */
class PurchaseProActivity : AppCompatActivity(), CoroutineScope by MainScope(), PurchaseModel.PurchaseListener {

    enum class LockState { NONE, LOCKED, UNLOCKED }

    lateinit var sheetContainer: ViewGroup
        private set
    lateinit var backgroundContainer: ViewGroup
        private set

    private lateinit var model: PurchaseModel
    private var baseDetails: SkuDetails? = null
    private var trialDetails: SkuDetails? = null
    private var sheet: PurchaseSheet? = null
    var flowState = PurchaseFlow.State.WAITING_FOR_CONNECTION
        private set

    fun baseDetails(): SkuDetails? = baseDetails

    fun trialDetails(): SkuDetails? = trialDetails

    fun purchaseState() = ProState()

    /**
     * Read live from the model on each call, not cached.
     */
    fun lockState(): LockState = if (model.getState().isPro) LockState.UNLOCKED else LockState.LOCKED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_pro)
        sheetContainer = findViewById(R.id.sheet_container)
        backgroundContainer = findViewById(R.id.background_container)
        model = LauncherApplication.getOrCreateLauncherComponent(this).purchaseModel
        // Registered before the queries start, so a status change during loading still triggers a
        // rebuild.
        model.addPurchaseListener(this, false)
        launch {
            // firstOrNull leaves the details null when the store returns none; showSheet and buy
            // both handle that.
            baseDetails = model.querySkuDetails(listOf(model.iapSku), false).firstOrNull()
            trialDetails = model.querySkuDetails(listOf(model.getSubscriptionSku()), true).firstOrNull()
            showSheet()
        }
    }

    override fun onDestroy() {
        model.removeListener(this)
        // Cancelling the scope stops pending queries and rebuilds, so they never touch a destroyed
        // activity.
        cancel()
        super.onDestroy()
    }

    override fun onPurchaseStatusChanged(status: PurchaseModel.PurchaseStatus) {
        launch { showSheet() }
    }

    private suspend fun showSheet() {
        // The order matters. Pro comes first, so a buyer sees BOUGHT_SOMETHING even when the
        // details failed to load. The screen counts as not ready only when both details are null;
        // one loaded product is enough for SHOW_BUY_ANY.
        flowState = when {
            model.getState().isPro -> PurchaseFlow.State.BOUGHT_SOMETHING
            baseDetails == null && trialDetails == null -> PurchaseFlow.State.BILLING_CLIENT_NOT_READY
            else -> PurchaseFlow.State.SHOW_BUY_ANY
        }
        // The old sheet is torn down and its animation awaited before the new one binds, so two
        // sheets never overlap. On the first call there is no old sheet, and this step is skipped.
        sheet?.destroyAndWaitForAnimation()
        sheet = NothingPurchasedSheet(this).also { it.bindContent() }
        if (flowState == PurchaseFlow.State.BOUGHT_SOMETHING) {
            Toast.makeText(this, R.string.purchase_pro_title, Toast.LENGTH_LONG).show()
        }
    }

    /** The subscription (with its free trial). */
    fun onPrimaryClick() = buy(trialDetails)

    /** The one-time purchase. */
    fun onSecondaryClick() = buy(baseDetails)

    private fun buy(details: SkuDetails?) {
        // Missing details or a billing client that is not ready both end here, with a toast
        // instead of a purchase flow.
        if (details == null || !model.isReadyToPurchase) {
            flowState = PurchaseFlow.State.BILLING_CLIENT_NOT_READY
            Toast.makeText(this, R.string.purchase_billing_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        flowState = PurchaseFlow.State.BUYING
        launch {
            try {
                model.launchPurchaseFlow(this@PurchaseProActivity, details)
                // Reached only when launchPurchaseFlow returns without throwing. A BRException
                // puts the buy choices back, and any other exception propagates.
                flowState = PurchaseFlow.State.VERIFICATION_RUNNING
            } catch (e: BRException) {
                flowState = PurchaseFlow.State.SHOW_BUY_ANY
                Toast.makeText(this@PurchaseProActivity, R.string.error_unknown, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** The purchase state as the sheets show it. */
    inner class ProState {
        /**
         * Read from the model on each access, so it follows the latest verified state.
         */
        val hasProAccess: Boolean get() = model.getState().isPro

        fun specialOffer() = SpecialOffer()
    }

    inner class SpecialOffer {
        val specialOfferEndMillis: Long get() = model.getSpecialOfferEndDate()

        fun saleWindow() = SaleWindow(specialOfferEndMillis)

        /** The offer's free months are for those who have not used a trial yet. */
        fun isEligible(): Boolean = model.getState().canStartTrial
    }

    class SaleWindow(private val endMillis: Long) {
        /**
         * Open only while now is strictly before the end. At the end instant it is closed.
         */
        fun isOpen(): Boolean = System.currentTimeMillis() < endMillis
    }

    companion object {
        fun start(component: AppComponent, context: Context) {
            val intent = Intent(context, PurchaseProActivity::class.java)
            // Starting an activity from a non-Activity context needs NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun open(component: AppComponent, context: Context) = start(component, context)
    }
}
