package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.AdhocText

class PromptTextItem(core: LauncherCore, private val source: AdhocText) :
    AbstractLauncherItem(core, 8, source.getSortKey()) {

    override val dispatcher: AdhocText
        get() = source

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        // Fails fast with IllegalArgumentException when this item is bound to a non-text holder.
        require(holder is ItemViewHolderFactory.TextHolder)
        holder.textView.text = dispatcher.text
        holder.textView.visibility = View.VISIBLE
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PromptTextItem) return false
        if (!super.equals(other)) return false
        return dispatcher == other.dispatcher
    }

    /**
     * Hash uses only the dispatcher, so items equal under equals, which also requires the same
     * dispatcher, always share a hash code.
     */
    override fun hashCode(): Int = dispatcher.hashCode()

    override fun hasSameItemId(item: AbstractLauncherItem): Boolean {
        // Identity is full equality, so a changed superclass state counts as a different item.
        return equals(item)
    }
}
