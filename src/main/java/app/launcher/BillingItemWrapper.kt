package app.launcher

import com.android.billingclient.api.Purchase

/**
 * Adapts a billing library purchase to BillingItem; each getter forwards one call to the wrapped
 * object and adds no caching or checks.
 */
class BillingItemWrapper(private val terminable: Purchase) : BillingItem {

    override fun getSku(): String {
        return terminable.skus[0]
    }

    override fun getPackageName(): String {
        return terminable.packageName
    }

    override fun getPurchaseTime(): Long {
        return terminable.purchaseTime
    }

    override fun isAcknowledged(): Boolean {
        return terminable.isAcknowledged
    }

    override fun getOrderId(): String {
        return terminable.orderId
    }
}
