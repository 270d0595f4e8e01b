/*
 * Represents the category that has no section, titled NONE, with a fixed sort key.
 */
package dralalio.launcher.scrollbar

class NoneSection : ItemCategory(SectionType.NONE) {
  private val noneSortKey: Long = 34359738368L

  private val typeName: CharSequence = "NONE"

  override fun getTitle(): CharSequence = typeName

  override fun getSortKey(): Long = noneSortKey

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NoneSection) return false

    // Every NoneSection equals every other, which agrees with hashCode coming from the constant
    // sort key.
    return true
  }

  override fun hashCode(): Int {
    return getSortKey().hashCode()
  }
}
