/*
 * Reads and edits the placed app widgets in the Widget table, one row per widget id, listed in id
 * order.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.launcher.WidgetSizeSource

/** Placed app widgets (Widget table). */
@Dao
interface WidgetDao {
    @Query("SELECT * FROM Widget ORDER BY id")
    fun getAll(): Array<WidgetSizeSource>

    @Update
    fun update(widget: WidgetSizeSource)

    @Insert
    fun insert(widget: WidgetSizeSource)

    /**
     * Null when the table is empty, since MAX over no rows yields NULL.
     */
    @Query("SELECT MAX(id) FROM Widget")
    fun maxId(): Int?

    @Query("DELETE FROM Widget WHERE id = :id")
    fun delete(id: Int)

    @Query("UPDATE Widget SET alignment = :alignment WHERE id = :id")
    fun setAlignment(id: Int, alignment: Int)

    @Query("UPDATE Widget SET height = :height WHERE id = :id")
    fun setWidgetSize(id: Int, height: Int)
}
