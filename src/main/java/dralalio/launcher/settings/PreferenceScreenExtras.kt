package dralalio.launcher.settings

import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.CategoryHeader

/**
 * Screen options of the settings that the served preference library expresses through its
 * category headers: a header row carrying the screen's title, and an untitled divider row.
 */
private var extraRows = 0

fun PreferenceScreen.Builder.setHeaderEnabled(enabled: Boolean) {
    // The counter is shared by all screens and only grows, so every added row gets a key no other
    // row has.
    if (enabled) addPreferenceItem(CategoryHeader("${key}_header_${extraRows++}").also {
        it.titleRes = titleRes
        it.title = title
    })
}

fun PreferenceScreen.Builder.setDividerVisible(visible: Boolean) {
    // An untitled header serves as the divider row.
    if (visible) addPreferenceItem(CategoryHeader("${key}_divider_${extraRows++}"))
}
