/*
 * Models an alphabet section keyed by the first character of its title; its sort key, ordering and
 * equality all come from that one character.
 */
package dralalio.launcher.scrollbar

import dralalio.launcher.util.KeyEncoder

class AlphabetSection(title: CharSequence) : ItemCategory(SectionType.ALPHABET) {

  /**
   * An empty title yields the NUL character instead of failing.
   */
  private val letter = title.firstOrNull() ?: '\u0000'

  private val label = letter.toString()

  override fun getSortKey(): Long = KeyEncoder.encodeIndex(letter.code)

  override fun getTitle(): CharSequence = label

  fun getAsSortedString(): String = label

  override fun compareTo(other: ItemCategory): Int {
    val typeComparison = super.compareTo(other)
    if (typeComparison != 0) return typeComparison
    // Throws IllegalArgumentException if the base comparison ties with a category that is not an
    // AlphabetSection.
    require(other is AlphabetSection)
    return letter.compareTo(other.letter)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AlphabetSection) return false
    return letter == other.letter
  }

  override fun hashCode(): Int {
    return super.hashCode() * 31 + letter.code
  }
}
