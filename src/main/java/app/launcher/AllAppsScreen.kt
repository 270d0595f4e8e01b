/*
 * Builds and shows the all-apps list: favorites minus hidden apps, led by a top padding row and
 * followed by menu rows. The list is built off the main thread in updateHSIListAndScrollbarAsync,
 * then its sections and rows go to the listeners, the children and the scrollbar controller.
 * paddingRef holds the current padding row, which both rebuilds and layout changes use. The
 * toolbar flag is saved under "key_toolbar" and decides whether a search icon is shown.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.Scrollbar
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.scrollbar.SectionType
import dralalio.launcher.util.FavoritesLayoutCalculator
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AllAppsScreen(context: LauncherCore, parent: HomeFragment) : BaseSection(context, ItemKey.ALL, arrayOf(9), parent) {
    /**
     * Read once at construction; toggleToolbar keeps this field and the stored preference in step.
     */
    private var showToolbar = context.preferences.getBoolean("key_toolbar", false)
    /**
     * Atomic because the rebuild reads it on a Default-dispatcher thread while onLayoutChanged may
     * replace it.
     */
    private var paddingRef: AtomicReference<AbstractLauncherItem> = AtomicReference(PaddingItem(context, context.layoutCalculator.favoritesTopPadding))
    /**
     * The search icon exists only while the toolbar is hidden, and getIcon returns it, so null
     * means no icon.
     */
    private var searchBar: Icon2? = if(!showToolbar) Icon2(context.context, R.drawable.ic_outline_search_24dp) else null

    init {
        clearDirty()
    }

    fun setSearchBar(toolbar: Icon2?) {
        searchBar = toolbar
    }

    fun toggleToolbar() {
        showToolbar = showToolbar.not()
        // The icon follows the new flag: going from false to true clears it, going from true to
        // false makes a fresh one.
        setSearchBar(if(showToolbar) null else Icon2(getLauncher().context, R.drawable.ic_outline_search_24dp))
        val editor = getLauncher().preferences.edit()
        editor.putBoolean("key_toolbar", showToolbar)
        editor.apply()
        // Updating the appearance makes the changed icon show at once.
        getManager().appearance.update(this)
    }

    override fun onAttached() {
        super.onAttached()
        getLauncher().searchBar.setEnabled()
    }

    override fun getIcon(): Icon2? {
        return searchBar
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // All list building runs on Dispatchers.Default, and only the finished Scrollbar comes
        // back.
        val sectionFactory = withContext(Dispatchers.Default) {
            // Hidden apps (the blacklist feed this screen follows) stay out of the list.
            val hidden = getLauncher().feed.itemsOf(FeedHost.BLACKLIST).toSet()
            val favorites = getLauncher().shortcutManager.allItems.filterNot { it in hidden }
            getLauncher().iconManager.getIconPack()

            val list = Scrollbar(getLauncher(), favorites.size)
            list.addSection(ScrollbarItem(
                getLauncher().context.getDrawable(R.drawable.ic_round_star_border_24px)!!,
                "",
                SectionType.FAVORITES
            ))

            // The padding row goes first so that onLayoutChanged can swap it at index 0.
            list.add(paddingRef.get())

            for(launchItem: ItemInfo in favorites) {
                var item: AbstractAppItem = DefaultScrollableItem(getLauncher(), 0, launchItem)

                when(launchItem) {
                    is LaunchItem -> item = getLauncher().notificationManager.wrapWithNotification(item)
                }

                list.add(item)
            }

            // The upgrade row is added only when pro is not supported, and the settings row always
            // comes last.
            if(!getLauncher().proStatusNotifier.isSupported()) {
                list.add(MenuItem2(getLauncher(), MenuItem2.MenuAction.PRO_UPGRADE))
            }

            list.add(MenuItem2(getLauncher(), MenuItem2.MenuAction.SETTINGS))
            list
        }

        // These run after withContext returns, back on the caller's context.
        setListeners(sectionFactory.sections)
        setChildren(sectionFactory.items)
        getLauncher().scrollbarController.notifyChanged(getChildren())
    }

    override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {
        val padding = PaddingItem(getLauncher(), calculator.favoritesTopPadding)
        paddingRef.set(padding)

        // With no children yet, the new padding is only stored in paddingRef and is picked up by
        // the next rebuild.
        if(childList.isEmpty()) {
            return
        }

        // Index 0 holds the padding because the rebuild adds it first.
        childList[0] = padding

        // The adapter selects row 0 only while this screen is the one showing.
        if(getManager().isSameScreen(this)) {
            getManager().adapter.selectItem(0)
        }

    }

    /** A followed feed changed (an app was hidden or shown again): the list is built again. */
    override fun onItemsChanged(removed: List<ItemInfo>, moved: List<ItemInfo>, added: List<ItemInfo>) = onAttached()

    override fun shouldHide(): Boolean {
        return true
    }

    override fun onBackPressed(): Boolean {
        getLauncher().searchBar.setEnabled()
        return true
    }

    override fun canSwitchAway(): Boolean {
        return false
    }
}
