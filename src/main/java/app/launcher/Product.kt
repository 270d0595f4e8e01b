package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One purchase of the Purchase table (schema 47), with the verification token (jwt) once fetched. */
@Entity(tableName = "Purchase")
class Product(
    @PrimaryKey @ColumnInfo(name = "purchase_token") var purchaseToken: String,
    @ColumnInfo(name = "sku") var sku: String,
    @ColumnInfo(name = "purchase_time") var purchaseTime: Long,
    @ColumnInfo(name = "order_id") var orderId: String,
    @ColumnInfo(name = "jwt") var jwt: String?,
    @ColumnInfo(name = "flags") var flags: Int,
) {
    // Flag bits: 1 purchased, 2 acknowledged, 4 token refresh requested, 8 no longer reported by
    // the store, 0x10 token refused by the backend, 0x20 last verification failed retryably.
    val isPurchased: Boolean get() = (flags and 1) != 0
    val isAcknowledged: Boolean get() = (flags and 2) != 0
    val isRefreshRequested: Boolean get() = (flags and 4) != 0
    val isRemoved: Boolean get() = (flags and 8) != 0
    /**
     * Expired and canceled are not told apart; both read the removed bit, 8.
     */
    val isExpired: Boolean get() = isRemoved
    val isCanceled: Boolean get() = isRemoved
    val isLocked: Boolean get() = (flags and 0x10) != 0
    val isStale: Boolean get() = (flags and 0x20) != 0
    /**
     * Pending and isFresh both mean only that the purchased bit is clear.
     */
    val isPending: Boolean get() = !isPurchased
    val isActive: Boolean get() = isPurchased && !isRemoved
    val isAuthorized: Boolean get() = isPurchased
    fun isFresh(): Boolean = !isPurchased
    /**
     * Valid needs purchased, not removed and not locked. For example, flags 3 is valid and 0x13 is
     * not.
     */
    fun isValid(): Boolean = isActive && !isLocked

    override fun toString(): String =
        "Product(purchaseToken=$purchaseToken, sku=$sku, purchaseTime=$purchaseTime, orderId=$orderId, flags=$flags)"
}
