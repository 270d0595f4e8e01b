package app.launcher

/** One purchase as the store reports it. */
interface BillingItem {
    fun getSku(): String
    fun getPackageName(): String
    /**
     * The unit of this time is not fixed by this interface.
     */
    fun getPurchaseTime(): Long
    fun isAcknowledged(): Boolean
    fun getOrderId(): String
}
