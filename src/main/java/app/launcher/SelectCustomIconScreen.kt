/*
 * Lets the user pick a custom icon for one launcher item from an icon pack.
 * updateHSIListAndScrollbarAsync takes the pack's icon groups from the icon manager's cache, or
 * loads them off the main thread and caches them, then shows one child per icon of the first
 * group. Choosing an icon sets it as the item's custom icon and then saves. openIconSearch has an
 * effect only after that list has loaded.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.util.LruCache
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.icon.AppInfo
import dralalio.launcher.icon.DrawableIcon
import dralalio.launcher.icon.IconGroup
import dralalio.launcher.icon.IconResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    core: LauncherCore,
    private val icon: AppInfo,
    private val item: ItemInfo,
) : PreferencesManager.Screen(
    core,
    ItemKey.CUSTOM_ICON,
), IconProvider {

    private val title: CharSequence = context.getString(
        R.string.concatenation_dot,
        context.getText(R.string.app_options_edit_icon),
        item.title
    )
    override fun getTitle(): CharSequence = title

    override fun isVisible() = true

    override fun getIconPack(): AppInfo = icon

    /**
     * Keeps at most 100 drawables by resource id; older entries are evicted, so getDrawable can
     * return null for an icon set earlier.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)

    /**
     * Stays empty until updateHSIListAndScrollbarAsync runs, and while empty openIconSearch does
     * nothing.
     */
    private var customIcons: List<IconGroup> = emptyList()

    override fun setIcon(resId: Int, drawable: Drawable) {
        drawableCache.put(resId, drawable)
    }

    override fun getDrawable(resId: Int): Drawable? {
        return drawableCache[resId]
    }

    override fun onShow() {
        super.onShow()
        // The bottom bar is shown only while this screen is visible and is hidden again in onHide.
        core.eventBus.isBottomBarVisible = true
    }

    override fun onHide() {
        super.onHide()
        core.eventBus.isBottomBarVisible = false
    }

    fun openIconSearch() {
        if (customIcons.isEmpty()) return
        val searchItem = IconSearchItem(core, icon, customIcons, this)
        core.screenController.setScreen(searchItem, false)
    }

    override fun onIconSelected(iconResource: IconResource) {
        // If the pack has no drawable for this id, no custom icon is set, but the selection is
        // still saved.
        val drawable = icon.getDrawable(iconResource.resId)
        if (drawable != null) {
            core.iconPackManager.setCustomIcon(
                item,
                DrawableIcon(iconResource, drawable)
            )
        }
        saveSelection()
    }

    override fun saveSelection(): Boolean {
        if (super.saveSelection()) {
            core.scrollbarController.notifyChanged(manager.screen.getChildren())
            return true
        }
        return false
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // A cache hit skips loading; on a miss the loaded groups are stored for later use.
        customIcons = core.iconManager.getItemsFor(icon) ?: loadCustomIcons()

        // Only the first group's icons become children, and with no groups the list is empty.
        val hsis = customIcons.firstOrNull()?.icons
            ?.mapTo(ArrayList<AbstractLauncherItem>()) { CustomIconHSI(core, this, it) }
            ?: ArrayList(0)
        setChildren(hsis)
    }

    // Loads the icon groups in the background and stores them in the icon cache
    private suspend fun loadCustomIcons(): List<IconGroup> {
        val customIcons = withContext(Dispatchers.IO) {
            icon.loadIconGroups()
        }
        core.iconManager.setItemsFor(icon, customIcons)
        return customIcons
    }

    override fun onItemsChanged(
        added: List<ItemInfo>,
        removed: List<ItemInfo>,
        updated: List<ItemInfo>,
    ) {
    }

    /**
     * Equality covers the base state, icon pack and item, matching the fields hashCode combines.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        if (!super.equals(other)) return false
        if (icon != other.icon) return false
        return item == other.item
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + item.hashCode()
        return result
    }
}
