package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import dralalio.launcher.util.KeyEncoder

/**
 * A scrollbar section shown as an icon (favorites, selection, suggestions).
 */
class ScrollbarItem(
  private val icon: Drawable,
  private val title: CharSequence,
  type: SectionType,
) : ItemCategory(type) {

  override fun getTitle(): CharSequence = title

  /**
   * The key comes from the section type alone, so two items of one type share it.
   */
  override fun getSortKey(): Long = KeyEncoder.encodeScrollbar(category)

  /** The icon sized to a square of the given side. */
  fun loadIcon(context: Context, size: Int): Drawable {
    // The drawable is not copied: its bounds change in place and the same instance is returned.
    icon.setBounds(0, 0, size, size)
    return icon
  }
}
