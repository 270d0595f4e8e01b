package app.launcher

/**
 * Item storage access; id and entity lists may hold nulls.
 */
abstract class ItemDao {
    abstract fun getChildren(id: Int): List<ItemEntity>

    abstract fun insert(items: ItemRecord)

    abstract fun deleteByIds(ids: List<Int?>)

    abstract fun updateAll(items: List<ItemEntity?>)

    abstract fun getByIds(ids: List<Int?>): List<ItemRecord>
}
