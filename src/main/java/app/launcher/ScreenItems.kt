package app.launcher

import dralalio.launcher.core.LauncherCore

/**
 * Rows of the screens that ScreenController looks into: a row standing for one item (an app row),
 * a row that can take a dragged row, and a row that shows live information from its source.
 */
interface ItemInfoEntry {
    val info: ItemInfo

    /** The item's data changed: the row takes it again. */
    fun updateInfoItems()
}

interface PanelItem {
    fun isVisible(): Boolean
}

interface InfoItemHolder {
    val info: Source

    /** Where the row's information comes from; it fills the row again when asked. */
    interface Source {
        fun updateInfo(core: LauncherCore, previous: AbstractLauncherItem?, row: AbstractLauncherItem, payload: Any?)
    }
}

/** Going back to the home screen: the home list comes back at its top. */
fun ScreenTransition(host: LauncherCore, home: HomeFragment): SessionListener {
    // The scroll is asked for before the home screen is handed back, so home is shown at its top.
    host.eventBus.requestScrollToTop()
    return home
}

/** A screen of the prompts that are up (tips, permission requests, offers), one answer row each. */
class PromptScreen(core: LauncherCore) : SessionListener(core, ItemKey.NONE, emptyArray(), null) {
    override fun reloadChildren() {
        val launcher = getLauncher()
        // One answer row per prompt that is up now, in the order the prompts were put up. The
        // parent reload then runs on these new children.
        setChildren(launcher.sesameManager.tutorials.mapTo(ArrayList<AbstractLauncherItem>()) {
            it.purchaseCallbacks.resolve(AnswerButton.AnswerButtonContext(launcher, it))
        })
        super.reloadChildren()
    }
}
