package app.launcher

import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.View
import dralalio.launcher.core.LauncherCore

/**
 * A prompt card of the home list (tip, permission request, offer): a message with an icon; a tap
 * anywhere on the card is its answer.
 */
abstract class BaseChoiceItem(
    launcher: LauncherCore,
    index: Int,
    itemId: Long,
    val label: CharSequence,
    val icon: Drawable?
) : AbstractLauncherItem(launcher, index, itemId) {

    open fun bindHolder(viewHolder: ItemViewHolderFactory.ItemViewHolder) {
        // Only a PromptHolder has the label and icon views; any other holder fails here.
        require(viewHolder is ItemViewHolderFactory.PromptHolder)
        viewHolder.labelView.text = label
        viewHolder.iconView.setImageDrawable(icon)
        // With no icon the view is gone and the label takes its room.
        viewHolder.iconView.visibility = if (icon != null) View.VISIBLE else View.GONE
    }

    /** The tap is felt before the prompt reacts to it. */
    open fun onItemClick(viewHolder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        // An override that does not call super loses this feedback.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) = bindHolder(holder)

    override fun onClicked(holder: ItemViewHolderFactory.ItemViewHolder, view: View) = onItemClick(holder, view)
}
