package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.KeyEncoder

/**
 * The row that stands in for an empty list.
 */
class PlaceholderItem(launcher: LauncherCore) : AbstractLauncherItem(launcher, 8, KeyEncoder.nextIndex()), DataSource {

    /** It belongs to no home section. */
    override val items: HomeSection
        get() = HomeSection.NONE

    /** It holds no entries of its own. */
    override fun size(): Int = 0

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        // Only a TextHolder can show this row. Any other holder throws IllegalArgumentException.
        require(holder is ItemViewHolderFactory.TextHolder)
        holder.textView.setText(R.string.list_placeholder_empty)
        holder.textView.visibility = View.VISIBLE
    }
}
