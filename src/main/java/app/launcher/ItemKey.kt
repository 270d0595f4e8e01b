package app.launcher

/**
 * Identifies a screen (panel) of the launcher.
 */
enum class ItemKey {
    NONE,
    HOME,
    ALL,
    SEARCH,
    BLACKLIST,
    ADD_TO_FAVORITES,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH,
    CONTEXTUAL_APP_SELECTION,
}
