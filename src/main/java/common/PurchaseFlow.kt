package common

/** Where the pro screen's purchase flow stands. */
object PurchaseFlow {
    /**
     * One value describes the pro screen's purchase flow at a time.
     */
    enum class State {
        SHOW_BUY_SUB,
        SHOW_BUY_ANY,
        BOUGHT_SOMETHING,
        WAITING_FOR_CONNECTION,
        VERIFICATION_RUNNING,
        VERIFICATION_FAILED,
        BILLING_CLIENT_NOT_READY,
        BUYING,
    }
}
