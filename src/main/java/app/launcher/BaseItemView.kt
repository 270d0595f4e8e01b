package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import common.ItemStateManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import kotlinx.coroutines.Job

/**
 * Holder of a list row with an icon and a title.
 */
open class BaseItemView(
    host: LauncherCore,
    settings: ItemStateManager,
    parentView: View,
    isClickable: Boolean = true,
) : ItemViewHolderFactory.ItemViewHolder(host, settings, parentView, isClickable), ImageCallback {

    val titleView: TextView = parentView.findViewById(R.id.item_title)

    open val textView: TextView
        get() = titleView

    private val iconView: ImageView = parentView.findViewById(R.id.item_icon)

    var job: Job? = null

    /** Keeps the icon job of the item now shown; the job of the previous item is cancelled. */
    fun launchJob(job: Job?) {
        // A recycled holder may still be waiting on its previous item's icon; cancelling keeps
        // that icon from landing on the new item.
        this.job?.cancel()
        this.job = job
    }

    override fun track(job: Job) {
        launchJob(job)
    }

    override fun onImageReady(icon: Drawable?) {
        onIconLoaded(icon)
    }

    fun onIconLoaded(icon: Drawable?) {
        setIcon(icon)
    }

    fun isSameIcon(icon: Drawable?): Boolean {
        // Identity, not equality: true only for the same drawable instance.
        return iconView.drawable === icon
    }

    open fun setIcon(icon: Drawable?) {
        iconView.setImageDrawable(icon)
    }

    /** Shows the icon and reports whether there was one to show. */
    open fun isIconSet(icon: Drawable?): Boolean {
        setIcon(icon)
        // Null clears the icon and reports false.
        return icon != null
    }
}
