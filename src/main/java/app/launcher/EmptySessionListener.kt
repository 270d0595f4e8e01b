/*
 * A session listener with the NONE key, an empty array and null, whose update, unregister, notify
 * and reload callbacks do nothing.
 */
package app.launcher

import dralalio.launcher.core.LauncherCore

internal class EmptySessionListener(
    launcher: LauncherCore
) : SessionListener(
    launcher,
    ItemKey.NONE,
    emptyArray(),
    null
) {

    override fun onItemsUpdated(
        added: List<ItemInfo>,
        removed: List<ItemInfo>,
        changed: List<ItemInfo>,
    ) {

    }
    override fun unregister() {

    }
    override fun notifyChanged() {

    }
    override fun reloadChildren() {

    }
}
