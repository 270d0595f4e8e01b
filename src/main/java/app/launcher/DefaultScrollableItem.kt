/*
 * An open app item that passes its arguments straight to AbstractAppItem, with the scrollbar
 * category defaulting to info.category.
 */
package app.launcher

import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory

open class DefaultScrollableItem(
    core: LauncherCore,
    position: Int,
    info: ItemInfo,
    category: ItemCategory = info.category
) : AbstractAppItem(core, position, info, scrollbar = category)
