/*
 * Provides a list entry with no content that only reserves a fixed vertical space. bindView gives
 * the row view that height. Equality needs both the superclass check and the same target height.
 * Because sameSlotAs reuses equals, two padding entries count as the same slot only if they also
 * pass those checks.
 */
package app.launcher

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.util.KeyEncoder
import dralalio.launcher.util.ViewStyler
import java.util.Objects

/**
 * Empty list entry whose view is sized to a fixed height.
 */
open class PaddingItem(
    core: LauncherCore,
    itemType: Int,
    reuseId: Long,
    private val targetHeight: Int
) :
    AbstractLauncherItem(core, itemType, reuseId),
    ChoiceItem {
    /**
     * This constructor uses item type 1 and takes its reuse id from KeyEncoder.nextIndex().
     */
    constructor(core: LauncherCore, targetHeight: Int) : this(
        core,
        1,
        KeyEncoder.nextIndex(),
        targetHeight
    )

    override val columnCount: Int = 0

    override val itemCategory: ItemCategory
        get() = ItemCategory.padding()

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is PaddingItem) return false
        // Equal padding items must also pass the superclass equality, not just match in height.
        if (!super.equals(o)) return false
        return targetHeight == o.targetHeight
    }

    override fun hashCode(): Int {
        // The hash comes from the height alone, so items that are equal always share a hash.
        return Objects.hash(targetHeight)
    }

    override fun toString(): String {
        return "HQbuyBSzdNwcUg"
    }

    override val kind: HomeSection = HomeSection.PADDING_TOP

    override fun isActive(): Boolean {
        return super.isActive()
    }

    protected override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        val view = holder.itemView
        // The padding row's view is made in code: it has no layout params before its first bind.
        if (view.layoutParams == null) view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight)
        else if (view.height != targetHeight) ViewStyler.setHeight(view, targetHeight)
    }

    override fun sameSlotAs(o: AbstractLauncherItem): Boolean {
        return equals(o)
    }

    /**
     * Visibility changes are ignored, so the reserved space stays in place.
     */
    override fun setVisible(visible: Boolean) {
    }
}
