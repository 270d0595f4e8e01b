/*
 * Runs a custom-icon search screen. setSearchText stores the text and starts an IconSearchTask,
 * handing it the previous results and query. onSearchResults takes the finished result, keeps its
 * query and results, and replaces the manager's items, but only while this item is still the
 * manager's screen. reloadChildren sets the event bus's dialog and bottom-bar flags on, and
 * clearDirty sets them off and forgets the search text and last query. Drawables passed to setIcon
 * are cached by id for getDrawable.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.icon.AppInfo
import dralalio.launcher.icon.IconGroup
import dralalio.launcher.icon.IconResource

class IconSearchItem(private val launcher: LauncherCore, private val iconPack: AppInfo, private val sourceIcons: List<IconGroup>, private val listener: SelectCustomIconScreen) : SessionListener(launcher, ItemKey.CUSTOM_ICON_SEARCH, emptyArray<Int>(), listener), IconProvider {
    private var lastQuery: String? = null
    private var results: List<CustomIconHSI> = ArrayList()
    private val searchLoader: SearchLoader
    /**
     * Without an overridden sizeOf, LruCache counts entries, so the 101st distinct id evicts the
     * least recently used drawable.
     */
    private val drawableCache: LruCache<Int, Drawable> = LruCache(100)
    private var searchText: String? = null
    private val supportsPreview = true

    init {
        searchLoader = SearchLoader(launcher)
    }

    override fun reloadChildren() {
        super.reloadChildren()
        launcher.eventBus.setActionDialogShown(true)
        launcher.eventBus.isBottomBarVisible = true
        launcher.analytics.logEvent("custom_icon_search")
    }

    override fun getTitle(): CharSequence {
        return searchText ?: ""
    }

    fun isSearchTextEmpty(): Boolean {
        return TextUtils.isEmpty(searchText)
    }

    override fun setIcon(id: Int, drawable: Drawable) {
        drawableCache.put(id, drawable)
    }

    override fun getIconPack(): AppInfo {
        return iconPack
    }

    override fun clearDirty() {
        super.clearDirty()
        launcher.eventBus.isBottomBarVisible = false
        launcher.eventBus.setActionDialogShown(false)
        searchText = null
        lastQuery = null
    }

    override fun onIconSelected(iconResource: IconResource) {
        listener.onIconSelected(iconResource)
    }

    /**
     * This always returns true, since supportsPreview is a constant.
     */
    override fun isSelected(): Boolean {
        return supportsPreview
    }

    override fun getDrawable(i: Int): Drawable? {
        return drawableCache[i]
    }

    fun onSearchResults(result: IconSearchTask.Result) {
        // A result that arrives after another screen has become current is dropped, so it cannot
        // overwrite that screen's items.
        if (getManager().screen != this) return
        lastQuery = result.query()
        results = result.results()
        // The children get their own copy, so later changes to results leave the child list as it
        // is.
        setChildren(ArrayList(results))
        getManager().replaceItems(childList, false)
    }

    fun setSearchText(text: String) {
        searchText = text
        IconSearchTask(launcher, this, sourceIcons, results, lastQuery, text, searchLoader)
    }

    override fun onItemsChanged(first: List<ItemInfo>, second: List<ItemInfo>, third: List<ItemInfo>) {}

}
