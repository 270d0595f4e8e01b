package dralalio.launcher.scrollbar

/**
 * The scrollbar section an item belongs to. Categories order by their section type first.
 */
abstract class ItemCategory(val category: SectionType) : Comparable<ItemCategory> {

  abstract fun getTitle(): CharSequence

  abstract fun getSortKey(): Long

  /**
   * Only the section type counts: two categories of the same type compare equal, whatever their
   * titles.
   */
  override fun compareTo(other: ItemCategory): Int = category.ordinal - other.category.ordinal

  /**
   * The hash comes from the section type alone, so all categories of one type share it.
   */
  override fun hashCode(): Int = category.hashCode()

  companion object {
    // One shared NONE instance, returned by all three getters below.
    private val none = NoneSection()

    /** Items outside any section (padding, menu rows) fall in the NONE section. */
    val categoryValue: ItemCategory
      get() = none

    fun defaultCategory(): ItemCategory = none

    fun padding(): ItemCategory = none
  }
}
