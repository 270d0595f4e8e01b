package app.launcher

import dralalio.launcher.core.LauncherCore

/**
 * The clock part of home. It holds no apps: HomeFragment places the ClockItem itself, so this
 * section gives no home entry for any app.
 */
class ClockSection(launcher: LauncherCore, home: HomeFragment) :
    AbstractUpdatableSection(launcher, ItemKey.HOME, emptyArray(), home) {
    override val items: List<ItemInfo>
        get() = emptyList()

    override fun getItemFor(item: ItemInfo): AbstractLauncherItem? = null

    /**
     * With nothing to rebuild, this section never asks for a refresh.
     */
    override fun shouldRefresh(): Boolean = false
}
