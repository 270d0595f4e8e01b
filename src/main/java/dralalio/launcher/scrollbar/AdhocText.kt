package dralalio.launcher.scrollbar

import dralalio.launcher.util.KeyEncoder

/**
 * A one-off text row's own section: it has no place among the lettered sections.
 */
class AdhocText(val text: CharSequence) : ItemCategory(SectionType.NONE) {
  /** Each text gets its own key for the session, so two prompts never share an id. */
  private val sortKey: Long = KeyEncoder.nextIndex()

  override fun getTitle(): CharSequence = text

  /**
   * The key is taken once, when the row is made, so a new AdhocText with the same text gets a
   * different key.
   */
  override fun getSortKey(): Long = sortKey
}
