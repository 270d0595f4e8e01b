package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.util.KeyEncoder

abstract class AbstractAppItem(
    context: LauncherCore,
    position: Int,
    item: ItemInfo,
    itemId: Long = KeyEncoder.encodeCounterFlag(item),
    override val scrollbar: ItemCategory = item.category
) : AbstractLauncherItem(context, position, itemId), ItemHolder, ItemInfoEntry, PanelItem {
    private val item: ItemInfo = item
    /**
     * Starts at 4 until setPosition is called; setPosition and getPosition read and write this
     * field, not the position passed to the constructor.
     */
    private var state = 4

    override fun getItem() = item

    override val info: ItemInfo
        get() = item

    /** The row shows while its item can be opened. */
    override fun updateInfoItems() = setVisible(item.isAvailable)

    override fun isVisible() = isActive()

    override var position: Int
        get() = state
        set(value) {
            state = value
        }

    override fun onClicked(holder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        super.onClicked(holder, view)
        getItem().open(launcher, view, this)
    }

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        // Only a BaseItemView has titleView, so any other holder type throws
        // IllegalArgumentException here.
        require(holder is BaseItemView)
        // flag 4 hides the title
        holder.titleView.text =
            if(flags.and(4) == 4) {
                ""
            } else {
                getItem().sortName
            }

        getItem().bindHolder(holder)
    }

    /**
     * A row whose app dropped its icon (a new icon pack or custom icon was applied) is not the
     * same any more, so the list binds it again and the new icon loads.
     */
    override fun sameSlotAs(item: AbstractLauncherItem): Boolean {
        return super.sameSlotAs(item) && getItem().canConfig()
    }

    override fun toString(): String {
        return "BBPvwTSzdfsHSH0(JBPvwTSzdfs=${getItem()})"
    }
}
