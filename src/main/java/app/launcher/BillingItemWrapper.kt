package app.launcher

import com.android.billingclient.api.PKtOMbA18wJgGLjsd

/**
 * Adapts a billing library purchase to BillingItem; each getter forwards one call to the wrapped
 * object and adds no caching or checks.
 */
class BillingItemWrapper(private val terminable: PKtOMbA18wJgGLjsd) : BillingItem {

    override fun getSku(): String {
        return terminable.aG5BtjPYgZi8U()
    }

    override fun getPackageName(): String {
        return terminable.C8xHhEJaZaWiinc8bYp()
    }

    override fun getPurchaseTime(): Long {
        return terminable.T0NlmoAAZjkIz()
    }

    override fun isAcknowledged(): Boolean {
        return terminable.NU4tlrnIjYnlD3hZfA()
    }

    override fun getOrderId(): String {
        return terminable.oQ2hYb6HQ6x2WjM4rv()
    }
}
