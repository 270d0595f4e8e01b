/*
 * Base type for launcher list items, holding an int flags field in which bit 1 means
 * active/visible and bit 4 means highlighted. The constructor takes its context and screen
 * controller from the launcher after making sure the launcher is initialized. updateVisibility
 * keeps a holder's container view in step with the active bit and rebinds active items through the
 * subclass's bindView. Equality and hashing use only itemId. A long click on an item that is also
 * an ItemHolder opens the launcher's actions manager for it.
 */
package app.launcher

import android.content.Context
import android.view.View
import app.launcher.ItemViewHolderFactory.ItemViewHolder as ViewHolder
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.sesame.SesameItem
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.KeyEncoder

abstract class AbstractLauncherItem(
    protected val launcher: LauncherCore, val index: Int, val itemId: Long = KeyEncoder.nextIndex()
) {
    open var position: Int = 0
        protected set
    protected val context: Context
    protected val controller: ScreenController
    init {
        context = launcher.context
        // Called before screenController is read, so the controller is taken from an initialized
        // launcher.
        launcher.ensureInitialized()
        controller = launcher.screenController
    }
    protected abstract fun bindView(holder: ViewHolder)
    open fun onClicked(
        holder: ViewHolder,
        view: View
    ) {

    }
    open fun handleLongClick(
        holder: ViewHolder,
        view: View
    ): Boolean {
        // Only items that also implement ItemHolder open the actions manager; for them the result
        // is true once it has opened.
        if (this is ItemHolder) {
            val item = getItem()
            // A SesameItem opens nothing while the device is locked, and the method returns false.
            if (item is SesameItem && !DeviceState.isUnlocked()) {
                return false
            }
            launcher.actionsManager.open(
                item,
                holder.containerView
            )
            return true
        }
        return false
    }
    /**
     * Starts at 1, so a new item is active and not highlighted.
     */
    open var flags = 1
    open val itemCategory: ItemCategory
        get() = ItemCategory.defaultCategory()
    /**
     * Both flags and index must match, so at the same index a highlighted item (flags 5) is not in
     * the same slot as a plain one (flags 1).
     */
    open fun sameSlotAs(item: AbstractLauncherItem): Boolean {
        return item.flags == flags
                && item.index == index
    }
    fun updateVisibility(holder: ViewHolder) {
        val state = isActive()
        // Visibility is written only when it differs; an inactive item becomes INVISIBLE, so it
        // keeps its layout space.
        if(state != (holder.containerView.visibility == View.VISIBLE)) {
            holder.containerView
                .setVisibility(
                    if(!state) View.INVISIBLE
                    else View.VISIBLE
                )
        }
        // Inactive items are not rebound.
        if(state) {
            bindView(holder)
        }
    }
    fun setHighlighted(value: Boolean) {
        if(value) {
            // Sets or clears only bit 4, e.g. 1 becomes 5 and back to 1, leaving the active bit
            // alone.
            flags = flags or 4
        } else {
            flags = flags and 4.inv()
        }
    }
    open fun isActive(): Boolean {
        return (flags and 1) == 1
    }
    open fun onScrolled(position: Int, count: Int) {
        // By default removes the item at the given position from the controller; count is not
        // used.
        controller.removeItemAt(position)
    }
    /**
     * Only itemId counts, so two items with the same index but different ids are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other)
            return true
        if(other !is AbstractLauncherItem)
            return false
        return itemId == other.itemId
    }
    override fun hashCode(): Int {
        return itemId.hashCode()
    }
    open fun hasSameItemId(item: AbstractLauncherItem): Boolean {
        return itemId == item.itemId
    }
    /**
     * The item is active only when its own category equals the given one.
     */
    fun updateVisible(category: ItemCategory) {
        this.setVisible(
            itemCategory == category
        )
    }
    open fun setVisible(visible: Boolean) {
        if(visible)
            this.flags = flags or 1
        else
            this.flags = flags and 1.inv()
    }

    /**
     * Returns true only when the item goes from inactive to active.
     */
    fun tryShow(): Boolean {
        if(isActive()) {
            return false
        }
        setVisible(true)
        return true
    }
    override fun toString(): String {
        return "BTTD(Ow7v2ymkY/E=" + index +
                ", JAM=" + itemId + ")"
    }
}
