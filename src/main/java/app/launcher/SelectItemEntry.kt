package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.util.KeyEncoder

/**
 * A row of an app picker: tapping it adds the app to the selection or takes it out.
 */
class SelectItemEntry(
    launcher: LauncherCore,
    private val screen: SelectItemInfoScreen,
    item: ItemInfo,
    private var selected: Boolean,
    itemId: Long = KeyEncoder.encodeCounterFlag(item),
    header: ItemCategory = item.category,
    private val reorderable: Boolean = false,
) : AbstractAppItem(launcher, 0, item, itemId, header) {

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        super.bindView(holder)
        holder.containerView.isActivated = selected
    }

    override fun onClicked(holder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        // The row's own flag flips first. Then the screen is told, and the tapped view is marked
        // at once without binding the row again.
        selected = !selected
        screen.setSelected(getItem(), selected)
        view.isActivated = selected
    }

    /** A row shows the same only while its selection and drag rule are the same too. */
    override fun sameSlotAs(item: AbstractLauncherItem): Boolean {
        // Besides the parent's check, both rows must be picker rows with the same selection and
        // drag rule. A change in either makes them count as different rows.
        return super.sameSlotAs(item) && item is SelectItemEntry && item.selected == selected && item.reorderable == reorderable
    }
}
