/*
 * Base for adapters that expose a list of items and build one view per item; setItems does nothing
 * unless overridden.
 */
package app.launcher

import dralalio.launcher.core.LauncherCore

abstract class ItemInfoAdapter(
    protected val host: LauncherCore,
    protected val dataSource: HomeFragment
) {
    open fun setItems(items: List<ItemInfo>) {}

    abstract val items: List<ItemInfo>
    abstract fun createView(item: ItemInfo): ItemView
}
