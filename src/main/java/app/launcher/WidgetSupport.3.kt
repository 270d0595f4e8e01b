package app.launcher

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.RemoteConfigWrapper
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetSupport(
    private val scope2: AppComponent,
    private val context: Context,
) : PurchasesUpdatedListener, PurchaseParticipant {
    /**
     * Resolved on first use rather than at construction.
     */
    private val store by lazy { scope2.purchaseStore }
    private val preferences: RemoteConfigWrapper = scope2.remoteConfig
    private val listeners = ArrayList<PurchaseListener>()
    private var listeners2: ArrayList<PurchaseUpdateListener>? = null
    private var billingClient: BillingClient? = null
    private var loading = false
    private var billingReady = false
    private var purchases: List<Purchase>? = null
    private var job: Job? = null

    interface PurchaseListener {
        fun onPurchaseStateChanged(state: PurchaseState)
    }

    fun clearPurchases() {
        // The store is cleared on the main thread first, and only after that finishes is the
        // loading flag set, so loading never starts while old purchases remain.
        scope2.launch {
            withContext(Dispatchers.Main) {
                store.clear(null, 16)
            }
            setLoading(true)
        }
    }

    /**
     * Each supported prompt kind maps to one card, and every card's click queues
     * LAUNCH_PRO_UPGRADE; any other kind throws SwitchCaseException.
     */
    override fun createPurchaseCard(context: AnswerButton.AnswerButtonContext): AnswerButton {
        return when (context.settings.promptKind) {
            PromptKind.PURCHASE_FAILED -> AnswerButton(
                context = context,
                textRes = R.string.purchase_failed,
                icon = R.drawable.ic_error_outline_24px,
                onClick = { _, _ ->
                    scope2.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
                },
            )
            PromptKind.PURCHASE_COMPLETE -> AnswerButton(
                context = context,
                textRes = R.string.purchase_verification_complete,
                icon = R.drawable.ic_outline_niagara,
                onClick = { _, _ ->
                    scope2.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
                },
            )
            PromptKind.PRO_PROMOTION -> AnswerButton(
                context = context,
                text = this.context.getString(
                    R.string.concatenation_dot,
                    this.context.getText(R.string.purchase_special_offer),
                    this.context.getText(R.string.sub_button_free_two_months_long),
                ),
                actionHint = R.string.button_more,
                icon = R.drawable.ic_outline_niagara,
                onClick = { _, _ ->
                    context.host.networkHelper.trackEvent("open_pro_promotion_in_home")
                    context.host.promoEligibility.show(4L)
                    scope2.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
                },
            )
            else -> throw SwitchCaseException(context.settings.promptKind)
        }
    }

    /**
     * Picks the valid product with the newest timestamp among those that have a token; returns
     * null when the list is empty or no product qualifies.
     */
    fun getLatestPurchaseToken(): String? {
        return scope2.purchaseComponent.sesameManager.products
            .filter { it.isValid() && it.token != null }
            .maxByOrNull { it.timestamp }?.token
    }

    fun removeListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    /**
     * Any IOException or IllegalStateException from the call becomes a ServerConnectionException
     * marked cancelled, so callers handle one exception type for transport failures.
     */
    fun executeRequest(request: ServerRequest): ServerResponse {
        val response = try {
            scope2.threadUtils.newCall(request).execute()
        } catch (e: IOException) {
            throw ServerConnectionException(cancelled = true, cause = e)
        } catch (e: IllegalStateException) {
            throw ServerConnectionException(cancelled = true, cause = e)
        }
        // Only HTTP 200 counts as success; every other status, including other 2xx codes such as
        // 204, throws HttpException carrying the code.
        return if (response.code == HttpURLConnection.HTTP_OK) response
        else throw HttpException(response.code)
    }
}
