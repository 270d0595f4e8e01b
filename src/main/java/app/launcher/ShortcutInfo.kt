package app.launcher

/** Placements of shortcut items, as ShortcutTable.migrate takes them. */
class ShortcutInfo {
    /** A shortcut item and the position it moves to. */
    class ShortcutPlacement(val entry: ItemInfo, val start: Int)
}
