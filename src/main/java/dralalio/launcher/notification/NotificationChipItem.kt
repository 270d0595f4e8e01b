/*
 * Wraps one NotificationEntry and its prepared ViewState as a launcher list item of kind
 * notification. Binding goes to the entry's bind. A click opens the notification's content, unless
 * the item is read-only, and logs the launch against the current dialog. A scroll tries to cancel
 * the entry and forwards the horizontal offset. Two items share a slot when they are the same post
 * with equal smart action and reply counts, and they have the same id when their keys match.
 */
package dralalio.launcher.notification

import android.view.View
import app.launcher.AbstractLauncherItem
import app.DataItem
import app.launcher.DataSource
import app.launcher.HomeSection
import app.launcher.ItemViewHolderFactory
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.KeyEncoder
import java.util.Objects

internal class NotificationChipItem(
    launcher: LauncherCore,
    val chip: NotificationEntry,
    val config: NotificationEntry.ViewState,
    private val itemSize: Int,
    private val readOnly: Boolean,
    private val extra: Boolean,
) : AbstractLauncherItem(launcher, 5, KeyEncoder.nextIndex()),
    DataSource {

    init {
        // Clearable entries get position 3, ongoing ones (FLAG_ONGOING_EVENT set) get 0.
        position = if (chip.isClearable) 3 else 0
    }

    override fun sameSlotAs(other: AbstractLauncherItem): Boolean {
        // Throws IllegalArgumentException when compared against any other item type.
        require(other is NotificationChipItem)
        if (!chip.isSamePostAs(other.chip)) return false
        return chip.hasSameCounts(other.chip)
    }


    /** A notification row belongs to no home section. */
    override val items: HomeSection
        get() = HomeSection.NONE

    override fun size(): Int {
        return itemSize
    }

    override fun onScrolled(dx: Int, dy: Int) {
        // With force false, cancel returns false for an ongoing entry, so the offset is forwarded
        // only when cancel returns true.
        if (chip.cancel(launcher, false)) {
            launcher.actionsManager.onScrolled(dx)
        }
    }

    override fun bindView(holder: ItemViewHolderFactory.ItemViewHolder) {
        chip.bind(launcher, holder as ItemViewHolderFactory.NotificationViewHolder, extra)
    }

    override fun hashCode(): Int {
        return Objects.hash(chip)
    }

    fun kind(): DataItem {
        return DataItem.NOTIFICATION
    }

    override fun hasSameItemId(item: AbstractLauncherItem): Boolean {
        if (this === item) return true
        if (item !is NotificationChipItem) return false
        return chip.hasSameKey2(item.chip)
    }

    override fun onClicked(holder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        if (readOnly) {
            return
        }
        if (chip.openContent(launcher, view)) {
            val target = launcher.actionsManager.currentDialog()
            if (target != null) {
                launcher.analytics.logLaunch(launcher, target.item, this, chip)
            }
        }
    }
}
