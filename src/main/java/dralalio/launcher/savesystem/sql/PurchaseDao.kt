/*
 * Stores purchases in the Purchase table and patches them in place. Each UPDATE changes one column
 * of the rows that match a purchase token, except saveTokenForSku, which matches by sku.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.launcher.Product

/** Stored purchases (Purchase table). */
@Dao
interface PurchaseDao {
    @Query("SELECT * FROM Purchase")
    fun getAll(): List<Product>

    /**
     * A product that conflicts with a stored row replaces that row whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(products: List<Product>)

    /**
     * A null jwt clears the stored token.
     */
    @Query("UPDATE Purchase SET jwt = :jwt WHERE purchase_token = :purchaseToken")
    fun saveToken(purchaseToken: String, jwt: String?)

    @Query("UPDATE Purchase SET flags = :flags WHERE purchase_token = :purchaseToken")
    fun saveFlags(purchaseToken: String, flags: Int)

    /**
     * Unlike getAll, Room re-runs this query and emits a new list whenever the Purchase table
     * changes.
     */
    @Query("SELECT * FROM Purchase")
    fun getPurchases(): androidx.lifecycle.LiveData<List<Product>>

    @Query("UPDATE Purchase SET sku = :sku WHERE purchase_token = :purchaseToken")
    fun updateSku(purchaseToken: String, sku: String)

    @Query("UPDATE Purchase SET order_id = :orderId WHERE purchase_token = :purchaseToken")
    fun updateOrderId(purchaseToken: String, orderId: String)

    @Query("UPDATE Purchase SET purchase_time = :purchaseTime WHERE purchase_token = :purchaseToken")
    fun updatePurchaseTime(purchaseToken: String, purchaseTime: Long)

    @Query("UPDATE Purchase SET jwt = :jwt WHERE sku = :sku")
    fun saveTokenForSku(sku: String, jwt: String?)

    @Query("DELETE FROM Purchase")
    fun clear()
}
