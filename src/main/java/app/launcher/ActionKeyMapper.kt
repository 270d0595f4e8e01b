/*
 * Maps detail-screen actions to string keys; paired actions such as both favorite-add variants, or
 * expanded and collapsed media, share one key.
 */
package app.launcher

import app.launcher.DetailAction.*

object ActionKeyMapper {

    // Any action not listed below, including any added later, yields null rather than a key.
    fun keyFor(action: DetailAction): String? = when (action) {
        FAVORITES_ADD, FAVORITES_ADD_FROM_BLACKLIST -> "details_favorites_add"
        FAVORITES_REMOVE -> "details_favorites_remove"
        BL_ADD -> "details_blacklist_add"
        BL_REMOVE -> "details_blacklist_remove"
        SUGGESTIONS_ADD -> "details_mu_bl_remove"
        SUGGESTIONS_REMOVE -> "details_mu_bl_add"
        DEFAULT_CLOCK -> "details_default_clock"
        UNINSTALL -> "details_uninstall"
        MEDIA_EXPANDED, MEDIA_COLLAPSED -> "details_media_expanded"
        else -> null
    }
}
