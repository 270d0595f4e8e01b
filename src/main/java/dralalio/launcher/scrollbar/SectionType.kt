/*
 * Lists the kinds of section that an item category is built with.
 */
package dralalio.launcher.scrollbar

enum class SectionType {
  NONE,
  FAVORITES,
  SELECTED,
  SUGGESTIONS,
  ALPHABET,
  SETTINGS,
}
