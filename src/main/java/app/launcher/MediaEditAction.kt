package app.launcher

import dralalio.launcher.core.LauncherCore

/** Screen for picking the media apps that the media widget offers; the picks are saved in the media feed. */
class MediaEditAction(core: LauncherCore) :
    SelectItemInfoScreen(core, ItemKey.NONE, core.feed.itemsOf(FeedHost.MEDIA), true) {

    override fun updateItems(items: List<ItemInfo>) {
        // Nothing is saved when the media feed is absent.
        appComponent.feed.getFeed(FeedHost.MEDIA)?.replaceItems(items)
    }
}
