/*
 * Presents one notification entry as an item view tied to its group item, reusing the group's item
 * and category. Flags are read from the group at construction, and each write goes to both, so
 * they stay in step. Binding needs a notification view holder and draws the compact notification
 * after the base binding. Scroll callbacks remove the item at the given section.
 */
package dralalio.launcher.notification

import android.view.View
import app.launcher.AbstractAppItem
import app.launcher.BaseItemView
import app.launcher.HomeSection
import app.launcher.ItemView
import app.launcher.ItemViewHolderFactory
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore

/**
 * [ItemView] that links a notification to its group.
 */
internal class NotificationGroupHolder(
    launcher: LauncherCore,
    private val group: AbstractAppItem,
    /**
     * Notification item in the group.
     */
    val notification: NotificationEntry,
    section: HomeSection,
    order: Int
) : ItemView(launcher, 4, section, order, group.getItem(), group.itemCategory) {

    private var level = group.flags

    init {
        // A holder cannot wrap another holder, so nesting one throws at construction.
        if (group is NotificationGroupHolder)
            throw RuntimeException()
        // Sets the lowest bit of the inherited position, so a position of 4 becomes 5.
        super.position = position or 1
    }

    constructor(launcher: LauncherCore, group: AbstractAppItem, notification: NotificationEntry)
            : this(launcher, group, notification, HomeSection.NONE, 0)
    constructor(launcher: LauncherCore, view: ItemView, notification: NotificationEntry)
            : this(launcher, view, notification, view.section, view.index)

    fun bindSubtitle(e: ItemViewHolderFactory.ItemViewHolder) {
        notification.setSubtitle(e as ItemViewHolderFactory.NotificationViewHolder)
    }

    fun getGroup(): AbstractAppItem {
        return group
    }

    override fun onScrolled(section: Int, offset: Int) {
        // At offset 0x10 the item stays only if cancel returns true; any other offset removes it.
        if (offset == 0x10) {
            if (!notification.cancel(launcher, false)) {
                controller.removeItemAt(section)
            }
        } else {
            controller.removeItemAt(section)
        }
    }

    override fun bindView(e: ItemViewHolderFactory.ItemViewHolder) {
        // Any other holder type throws IllegalArgumentException before any binding happens.
        require(e is ItemViewHolderFactory.NotificationViewHolder)
        super.bindView(e)
        notification.bindCompact(getItem(), e)
    }

    override var flags: Int
        get() = level
        set(level) {
            // The group is written first, so level matches the group's flags after every set.
            group.flags = level
            this.level = level
        }

    override fun onClicked(e: ItemViewHolderFactory.ItemViewHolder, view: View) {
        // The expand button opens the actions dialog for the item instead of using the
        // default binding.
        if (view.id == R.id.expand_button) {
            e as BaseItemView
            launcher.actionsManager.open(getItem(), view)
        } else {
            super.onClicked(e, view)
        }
    }
}
