/*
 * Receives one change set as separate added, removed and changed item lists.
 */
package dralalio.launcher.savesystem

import app.launcher.ItemInfo

interface DiffListener
{
    fun dispatchDiff(
            added: List<ItemInfo>,
            removed: List<ItemInfo>,
            changed: List<ItemInfo>)
}
