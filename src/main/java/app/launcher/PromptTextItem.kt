package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.AdhocText

class PromptTextItem(core: LauncherCore, private val source: AdhocText) :
    AbstractLauncherItem(core, 8, source.getSortKey()) {

    override val itemCategory: AdhocText
        get() = source

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        // Fails fast with IllegalArgumentException when this item is bound to a non-text holder.
        require(holder is ItemViewHolderFactory.TextHolder)
        holder.textView.text = itemCategory.text
        holder.textView.visibility = View.VISIBLE
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PromptTextItem) return false
        if (!super.equals(other)) return false
        return itemCategory == other.itemCategory
    }

    /**
     * Hash uses only the category, so items equal under equals, which also requires the same
     * category, always share a hash code.
     */
    override fun hashCode(): Int = itemCategory.hashCode()

    override fun hasSameItemId(item: AbstractLauncherItem): Boolean {
        // Identity is full equality, so a changed superclass state counts as a different item.
        return equals(item)
    }
}
