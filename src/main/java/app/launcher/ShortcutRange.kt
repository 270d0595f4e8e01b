package app.launcher

import dralalio.launcher.savesystem.sql.ItemInfoId

/**
 * Start and end positions, together with the entry there before and all its flags.
 */
class ShortcutRange(val start: Int,
                    val end: Int,
                    val oldEntry: ItemInfoId,
                    val oldEntryAllFlags: Int)
