package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import app.launcher.ItemViewHolderFactory.ItemViewHolder as ViewHolder
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory

/**
 * A fixed row of a list (a menu entry): a BaseChoiceItem whose title and icon show in the prompt
 * holder of its view type; a tap is felt, then goes to onClick; its scrollbar section comes from
 * getScrollbarState.
 */
abstract class ListItemBase(
    core: LauncherCore,
    index: Int,
    title: CharSequence?,
    imageIcon: Drawable?,
    uniqueId: Long,
) : BaseChoiceItem(core, index, uniqueId, title ?: "", imageIcon) {

    /** The launcher the row acts on. */
    protected fun selected(): LauncherCore = launcher

    /**
     * Taps go through onClick, so subclasses override that. Its default keeps the base tap
     * behaviour.
     */
    override fun onItemClick(viewHolder: ViewHolder, view: View) = onClick(viewHolder, view)

    open fun onClick(holder: ViewHolder, view: View) = super.onItemClick(holder, view)

    /** The scrollbar section of the row; null puts it outside any section. */
    open fun getScrollbarState(): ItemCategory? = null

    /**
     * When getScrollbarState returns null, the row falls back to the default category.
     */
    override val itemCategory: ItemCategory
        get() = getScrollbarState() ?: ItemCategory.defaultCategory()
}
