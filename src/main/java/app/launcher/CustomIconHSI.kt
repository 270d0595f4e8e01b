/*
 * Binds an icon-resource item into a list row. It sets a title derived from the entry name and
 * looks up the repository's cached drawable. If the row does not already match that drawable, it
 * loads one from the icon pack on the IO dispatcher, caches it, and hands it to the row. A click
 * also reports the item to the repository.
 */
package app.launcher

import android.view.View
import app.launcher.ItemViewHolderFactory.ItemViewHolder
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.icon.IconResource
import dralalio.launcher.util.LauncherUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomIconHSI(controller: LauncherCore, private val iconRepository: IconProvider, val item: IconResource) : AbstractLauncherItem(controller, 15) {

    /**
     * Computed on first use and then reused on every rebind of this item.
     */
    private val label by LauncherUtil.lazyNone { formatTitle(item.entryName).toString() }

    override fun bindView(e: ItemViewHolder) {
        require(e is BaseItemView)
        val holder = e as BaseItemView
        val icon = iconRepository.getDrawable(item.resId)
        holder.titleView.text = label
        // Returns before starting any load when isSameIcon reports a match.
        if (holder.isSameIcon(icon)) return
        // The coroutine keeps only a weak reference, so it does not hold the view holder alive
        // while the load runs.
        val holderRef = WeakReference(e)
        holder.launchJob(launcher.launch {
            val remoteIcon = withContext(Dispatchers.IO) {
                iconRepository.getIconPack().getDrawable(item.resId)
            }
            // When the job is cancelled during the IO load, the result is neither cached nor
            // delivered.
            if (remoteIcon != null && isActive) {
                iconRepository.setIcon(item.resId, remoteIcon)
                (holderRef.get() as BaseItemView?)?.onIconLoaded(remoteIcon)
            }
        })
    }

    override fun onClicked(e: ItemViewHolder, view: View) {
        super.onClicked(e, view)
        iconRepository.onIconSelected(item)
    }

    companion object {
        // Turns a snake_case entry name into capitalized words; digits are skipped.
        fun formatTitle(s: String): CharSequence {
            // Words are split by underscores and a digit run; leading and repeated underscores add
            // no space. For example, "__a__b" becomes "A B" and "ab2cd" becomes "Ab cd".
            val sb = StringBuilder(s.length + 1)
            var digit = false
            var beginning = true
            var c: Char
            for (i in 0 until s.length) {
                c = s[i]
                if (c.isDigit()) {
                    if (!beginning && !digit) {
                        sb.append(' ')
                    }
                    digit = true
                } else if (c == '_') {
                    if (!beginning) {
                        sb.append(' ')
                        beginning = true
                    }
                } else {
                    if (beginning) c = c.uppercaseChar()
                    sb.append(c)
                    beginning = false
                }
            }
            return sb
        }
    }
}
