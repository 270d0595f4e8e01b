package app.launcher

import dralalio.launcher.util.PVException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseModel {

    /**
     * Runs six verification attempts, backing off after failed ones.
     */
    private fun startPurchaseVerification() {
        var baseBackoffMs = 0L
        var nonAuthenticationFailuresCount = 0
        var authenticationFailuresCount = 0

        GlobalScope.launch(Dispatchers.Main) {
            var anyVerificationSuccess = false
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
                    if (e.isRetryable()) {
                        // Exponential error backoff
                        if (baseBackoffMs < 6000L) {
                            // A retryable failure raises the wait to at least 6000 ms before the
                            // doubling.
                            baseBackoffMs = 6000L
                        }
                        nonAuthenticationFailuresCount++

                        authenticationFailuresCount++
                        if (authenticationFailuresCount >= 2) {
                            // From the second retryable failure on, this skips setLastError, the
                            // delay and the backoff doubling, so the next attempt starts at once.
                            continue
                        }
                    }
                    setLastError(e)

                    if (nonAuthenticationFailuresCount >= maxNonAuthFailuresForCurrentBatch) {
                        setHistoryLoading(true)
                        refreshWarningState()
                    }
                    if (e.isNoError()) {
                        // The flags are raised before fetchVerification and lowered after it, with
                        // the warning state refreshed at each change.
                        setRestoring(true)
                        setHistoryLoading(true)
                        refreshWarningState()
                        getSettings().getVerifier().fetchVerification()
                        setRestoring(false)
                        setHistoryLoading(false)
                        refreshWarningState()
                    }
                    delay(baseBackoffMs)
                    // Doubles the wait up to a 16000 ms cap, e.g. 6000, 12000, 16000, 16000. A
                    // wait of 0 stays 0, so non-retryable failures before any retryable one never
                    // delay.
                    baseBackoffMs = (baseBackoffMs * 2.0).toLong().coerceAtMost(16000L)
                }
            }

            setLoading(false)
            val finishingVerificationMsg = "finishing verification: verificationSuccessful=" + anyVerificationSuccess
            // One successful attempt is enough to clear the last error, even if other attempts
            // failed.
            if (anyVerificationSuccess) {
                setLastError(null)
            } else {
                setHistoryLoading(true)
            }

            refreshWarningState()
        }
    }

    private suspend fun fetchStorePurchases(): List<Product> {
        val store = getStore()
        return store.fetchPurchases()
    }

    /**
     * Saves the purchases to the store and updates the state flags of each restored purchase.
     */
    private suspend fun acknowledgeRestoredPurchases(
        purchases: List<Product>,
        restoredPurchases: List<Product>
    ) {
        val store = getStore()
        // The full list is saved before the per-token state updates for the restored purchases.
        store.save(purchases)

        // Clear flag 0x10 and set flags 1, 2, 4 and 8
        for (purchase in restoredPurchases) {
            // Clears bit 0x10 and sets the low four bits; a state of 0x10 becomes 0x0F, and 0x30
            // becomes 0x2F.
            val newState = (purchase.getPurchaseState() and 0x10.inv()) or 1 or 2 or 8 or 4
            store.saveProduct(purchase.getPurchaseToken(), newState)
        }
    }
}
