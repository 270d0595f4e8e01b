/*
 * Picks the label from the current panel first; only on the home panel do the item's type and
 * section matter, and anything unmatched becomes "home_misc" or "unknown".
 */
package app.launcher

import dralalio.launcher.core.LauncherCore

/**
 * Maps the current page and the given item to a screen name string.
 */
object ScreenNameResolver {

    fun resolve(core: LauncherCore, item: AbstractLauncherItem): String {
        return when (core.screenController.getCurrentPanel()) {
            ItemKey.HOME -> {
                when {
                    // This branch is checked before the ChoiceItem branch, so on the home panel an
                    // AnswerButton maps to the tutorial label.
                    item is AnswerButton -> "home_tutorial"
                    item is ChoiceItem -> when (item.kind) {
                        HomeSection.PINNED -> "home_favorite"
                        HomeSection.MOST_USED -> "home_prediction"
                        HomeSection.MUSIC_PLAYER, HomeSection.MUSIC -> "home_media"
                        HomeSection.CLOCK -> "home_clock"
                        // The two info sections share one label, as do the two music sections
                        // above.
                        HomeSection.MOST_USED_INFO, HomeSection.INFO -> "home_warning"
                        else -> "home_misc"
                    }
                    else -> "home_misc"
                }
            }
            ItemKey.SEARCH -> "search"
            ItemKey.BLACKLIST -> "blacklist"
            ItemKey.ALL -> "all"
            else -> "unknown"
        }
    }
}
