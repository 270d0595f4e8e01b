/*
 * Each footer gets its key from KeyEncoder.nextIndex when it is made, and binding puts its kind's
 * string resource into a text holder.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.KeyEncoder

/**
 * The explaining line under an app picker's list.
 */
class FavoritesFooter(launcher: LauncherCore, val kind: Kind) :
    AbstractLauncherItem(launcher, 8, KeyEncoder.nextIndex()) {

    enum class Kind(val textRes: Int) {
        ADD_FAVORITES(R.string.add_to_favorites_explanation),
    }

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        // Binding to any other holder type throws IllegalArgumentException.
        require(holder is ItemViewHolderFactory.TextHolder)
        holder.textView.setText(kind.textRes)
        holder.textView.visibility = View.VISIBLE
    }
}
