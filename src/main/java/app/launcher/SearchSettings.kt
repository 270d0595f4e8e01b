/*
 * Adds the search settings page under the root preference screen. It is a nested screen with its
 * own title and icon, holding one switch, stored under its key, that turns grouping of similar
 * letters on or off.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.settings.SettingsController
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.SwitchPreference

/**
 * The search settings screen: how the app list that search filters is grouped.
 */
class SearchSettings(private val settings: SettingsController) {

    fun buildScreen(rootBuilder: PreferenceScreen.Builder) {
        PreferenceScreen.Builder(rootBuilder, "key_screen_search").also {
            it.titleRes = R.string.pref_category_search
            it.iconRes = R.drawable.ic_search_24dp
            it += SwitchPreference("dralalio.launcher.key.GROUP_SIMILAR_LETTERS").also { p ->
                p.titleRes = R.string.pref_group_similar_letters
                p.summaryRes = R.string.pref_group_similar_letters_summary
                // When nothing is stored yet, the switch reads as on.
                p.defaultValue = true
            }
        }.build().also { screen -> rootBuilder += screen }
    }
}
