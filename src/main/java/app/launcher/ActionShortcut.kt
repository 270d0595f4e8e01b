/*
 * Wraps an app shortcut as a list row: it binds the shortcut's label and icon data to a
 * BaseItemView and hands taps to the shortcut's open.
 */
package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.KeyEncoder

/**
 * One of an app's shortcuts in its long-press menu; a tap starts it.
 */
class ActionShortcut(launcher: LauncherCore, private val shortcut: ItemInfo, val slot: Int) :
    AbstractLauncherItem(launcher, 0, KeyEncoder.encodeCounterFlag(shortcut)), ItemHolder {

    override val scrollbar = shortcut.category

    override fun getItem(): ItemInfo = shortcut

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        // Throws IllegalArgumentException for any other holder type, because titleView exists only
        // on BaseItemView.
        require(holder is BaseItemView)
        holder.titleView.text = shortcut.getLabel()
        shortcut.bindHolder(holder)
    }

    override fun onClicked(holder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        // The row passes itself along with the launcher and the tapped view.
        shortcut.open(launcher, view, this)
    }
}
