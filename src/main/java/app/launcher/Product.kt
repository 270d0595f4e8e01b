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
)
