package app.launcher

import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.FavoritesLayoutCalculator

abstract class AbstractUpdatableSection protected constructor(context: LauncherCore, key: ItemKey, types: Array<Int>, parent: SessionListener) : SessionListener(context, key, types, parent) {

    override fun onItemsUpdated(
        added: List<ItemInfo>,
        removed: List<ItemInfo>,
        changed: List<ItemInfo>
    ) {
        refresh()
    }

    override fun reloadChildren() {
        // shouldRefresh() runs here only for its side effects; its result is dropped and the
        // children reload anyway.
        if(!shouldHide()) {
            shouldRefresh()
        }

        super.reloadChildren()
    }

    override fun onItemChanged(position: Int) {
        refresh()
    }

    protected open fun updateChildren() {
        this.registerWithLauncher()

        // The manager is notified only when managed, so an unmanaged section registers itself but
        // never pushes its child list.
        if (isManaged) {
            getManager().replaceItems(childList, false)
            getManager().appearance.update(this)
        }
    }

    override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {
        super.onLayoutChanged(calculator)
        refresh()
    }

    fun refresh() {
        // Updates only when shouldRefresh() is true and the section is either hidden or managed
        // and not dirty; a managed dirty section that is not hidden is skipped.
        if ((shouldHide() || this.isManaged && !this.isDirty) && shouldRefresh()) {
            updateChildren()
        }
    }

    abstract fun shouldRefresh(): Boolean

    /** The items this section puts on the home screen, in their order. */
    abstract val items: List<ItemInfo>

    /** The home entry of one of this section's items; null for an item it does not hold. */
    abstract fun getItemFor(item: ItemInfo): AbstractLauncherItem?

    /** Apps were added or changed; the section refreshes when one of them is its own. */
    open fun onItemsChanged(added: List<ItemInfo>) {
        if (added.any { it in items }) {
            refresh()
        }
    }
}
