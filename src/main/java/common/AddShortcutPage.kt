package common

import app.launcher.DefaultScrollableItem
import app.launcher.ItemKey
import app.launcher.SessionListener
import dralalio.launcher.core.LauncherCore

/**
 * The apps' shortcut-making activities (ACTION_CREATE_SHORTCUT) of all profiles, one row each; a
 * tap opens that activity to make a shortcut.
 */
class AddShortcutPage(core: LauncherCore) : SessionListener(core, ItemKey.NONE, emptyArray(), null) {
    init {
        // Rows are built once, here, numbered by their position in the list.
        setChildren(core.launcherAppsCallback.getShortcutConfigItems(null).mapIndexed { i, info -> DefaultScrollableItem(core, i, info) })
    }
}
