package app.launcher

import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ItemCategory

/**
 * An app on the home screen: listed under its home section, in its order within the section.
 */
open class ItemView(
    launcher: LauncherCore,
    index: Int,
    val section: HomeSection,
    private val order: Int,
    item: ItemInfo,
    scrollbar: ItemCategory = item.category,
) : AbstractAppItem(launcher, index, item, scrollbar = scrollbar), ChoiceItem {

    /**
     * The home section serves as the kind. The order within the section serves as nameComparator,
     * which ignores the name itself.
     */
    override val kind: HomeSection
        get() = section

    override val nameComparator: Int
        get() = order
}
