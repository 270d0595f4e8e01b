package app.launcher

import dralalio.launcher.core.LauncherCore

/**
 * A part of the home screen filled from one feed: each of its items becomes a home entry of the
 * section's kind, ordered as in the feed.
 */
abstract class HomeFeedSection(
    launcher: LauncherCore,
    home: HomeFragment,
    types: Array<Int>,
    private val kind: HomeSection,
) : AbstractUpdatableSection(launcher, ItemKey.HOME, types, home) {
    /**
     * The items last built into children. A refresh is due only when the current list differs from
     * this.
     */
    private var shown: List<ItemInfo> = emptyList()

    override fun getItemFor(item: ItemInfo): AbstractLauncherItem? {
        // The position in the current items is the entry's order. An item listed twice takes its
        // first position.
        val order = items.indexOf(item)
        // An app no longer available (removed, or its profile quiet) gets no home entry.
        if (order < 0 || !item.isAvailable) return null
        return ItemView(getLauncher(), 0, kind, order, item)
    }

    /**
     * Compared by element equality, so a new list with the same items in the same order does not
     * rebuild.
     */
    override fun shouldRefresh(): Boolean = items != shown

    override fun updateChildren() {
        // Recorded before building, so shouldRefresh treats these items as shown.
        shown = items
        // Unavailable items are dropped without renumbering, so the orders can have gaps.
        setChildren(ArrayList(shown.mapNotNull(::getItemFor)))
        super.updateChildren()
    }
}

/** The favorites, or the apps of the contextual profile that is enabled. */
class AppsSection(launcher: LauncherCore, home: HomeFragment) :
    HomeFeedSection(launcher, home, arrayOf(FeedHost.FAVORITES), HomeSection.PINNED) {
    /**
     * An enabled contextual profile replaces the favorites entirely.
     */
    override val items: List<ItemInfo>
        get() = getLauncher().contextualProfilesManager.enabledFeed?.getItems() ?: getLauncher().feed.favorites.getItems()
}

/** The most used apps that are neither favorites nor kept out of the suggestions. */
class MostUsedSection(launcher: LauncherCore, home: HomeFragment) :
    HomeFeedSection(launcher, home, arrayOf(FeedHost.MOST_USED, FeedHost.MOST_USED_BLACKLIST), HomeSection.MOST_USED) {
    override val items: List<ItemInfo>
        get() {
            val feeds = getLauncher().feed
            // Favorites are left out as well, so a favorite is not shown again among the most
            // used.
            val excluded = feeds.itemsOf(FeedHost.MOST_USED_BLACKLIST) + feeds.favorites.getItems()
            return feeds.mostUsed.getItems().filter { it !in excluded }
        }
}

/** The media app played last, shown with the media controls. */
class RecentSection(launcher: LauncherCore, home: HomeFragment) :
    HomeFeedSection(launcher, home, arrayOf(FeedHost.MEDIA), HomeSection.MUSIC) {
    override val items: List<ItemInfo>
        get() = getLauncher().feed.itemsOf(FeedHost.MEDIA)
}
