package app.launcher

/**
 * Kinds of entries on the home screen. The home list sorts by this order first.
 */
enum class HomeSection {
    /**
     * Declaration order is the home sort order. Moving a constant moves its entries on home.
     */
    PADDING_TOP,
    CLOCK,
    INFO,
    MOST_USED_INFO,
    MUSIC_PLAYER,
    MUSIC,
    WIDGET,
    PINNED,
    MOST_USED,
    NONE,
}
