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

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(products: List<Product>)

    @Query("UPDATE Purchase SET jwt = :jwt WHERE purchase_token = :purchaseToken")
    fun saveToken(purchaseToken: String, jwt: String?)

    @Query("UPDATE Purchase SET flags = :flags WHERE purchase_token = :purchaseToken")
    fun saveFlags(purchaseToken: String, flags: Int)
}
