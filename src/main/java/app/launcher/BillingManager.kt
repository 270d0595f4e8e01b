/*
 * Wraps one BillingClient: refresh and reconnect start a connection without waiting, connect
 * suspends until the store answers, and both paths reach the shared listener, which runs onReady
 * only on an OK code.
 */
package app.launcher

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import dralalio.launcher.core.AppComponent
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Keeps the billing client connected to the store; [onReady] runs each time a connection is set up.
 */
class BillingManager(
    private val component: AppComponent,
    private val client: BillingClient,
    private val onReady: () -> Unit,
) {
    private val listener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) onReady()
        }

        override fun onBillingServiceDisconnected() {}
    }

    /** Connects again unless the client is connected. */
    fun refresh() {
        if (!client.isReady) client.startConnection(listener)
    }

    fun reconnect() = refresh()

    /** Connects and returns the store's answer. */
    suspend fun connect(): BillingResult = suspendCancellableCoroutine { cont ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Resumes at most once, and not after cancellation, since a second resume would
                // throw.
                if (cont.isActive) cont.resume(result)
                // Forwarding the result keeps onReady running after a successful connect, just as
                // with refresh.
                listener.onBillingSetupFinished(result)
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect before setup finishes ends the wait with a SERVICE_DISCONNECTED
                // result instead of leaving the caller suspended.
                if (cont.isActive) cont.resume(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build()
                )
            }
        })
    }
}
