/*
 * Exposes a Play Billing Purchase through the BillingItem interface, each getter reading the
 * matching property of the wrapped purchase.
 */
package app.launcher

import com.android.billingclient.api.Purchase

class BillingItemWrapper(private val purchase: Purchase) : BillingItem {

    override fun getSku(): String {
        // Only the first SKU is returned; an empty SKU list makes this throw.
        return purchase.skus[0]
    }

    override fun getPackageName(): String {
        return purchase.packageName
    }

    override fun getPurchaseTime(): Long {
        return purchase.purchaseTime
    }

    override fun isAcknowledged(): Boolean {
        return purchase.isAcknowledged
    }

    override fun getOrderId(): String {
        return purchase.orderId
    }
}
