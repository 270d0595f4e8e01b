package app.launcher

abstract class ItemDao2 {
    abstract fun findIds(value: Long, kind: Int): List<Int>

    abstract fun findAllSince(userVersion: Long): List<IconCallback>

    abstract fun findByKey(key: String, secondaryKey: String, value: Long): IconCallback?

    abstract fun findItems(type: String, userVersion: Long): List<IconCallback>

    abstract fun getBlobByKey(key: String, secondaryKey: String, value: Long): ByteArray

    abstract fun findIdByKey(key: String, secondaryKey: String, value: Long): Int?

    abstract fun getIndices(type: String, userVersion: Long): IntArray

    abstract fun findIdByName(name: String, value: Long): Int?

    /**
     * @return `true` if exactly one match is counted for [names]
     */
    fun exists(names: List<String>) = countMatching(names) == 1

    /**
     * Exactly one match is required; zero or several matches both give false.
     */
    fun existsByName(name: String): Boolean = countByName(name) == 1

    abstract fun countMatching(query: List<String>): Int

    abstract fun countByName(name: String): Int

    /**
     * Null entries are skipped; the others are moved one at a time in array order.
     */
    open fun reorder(itemOrders: Array<ItemList.ItemOrder?>) {
        for (itemOrder in itemOrders) {
            itemOrder?.let {
                val link = it.info.id
                // A nonzero slot throws IllegalStateException, stopping the loop after earlier
                // items have already been moved.
                check(link.slot == 0)
                moveItem(link.itemId, it.position)
            }
        }
    }

    abstract fun getAllItems(): Array<ItemRow>

    abstract fun getAllRecords(): Array<ItemRecord?>

    abstract fun getAll(): Array<IconCallback?>

    abstract fun getById(id: Int): IconCallback?

    abstract fun getBlob(id: Int): ByteArray

    abstract fun moveItem(itemId: Int, newPosition: Int)

    abstract fun insert(info: IconCallback)

    abstract fun saveAll(info: List<IconCallback>)

    abstract fun update(info: IconCallback)

    abstract fun delete(vararg infos: IconCallback)

    abstract fun deleteByIds(ids: List<Int>)

    /**
     * The count is nullable, so callers must handle null as well as zero.
     */
    abstract fun count(): Int?

    abstract fun replaceAll(list: List<IconCallback>)

    abstract fun clear()

    abstract fun updateOrder(array: IntArray)
}
