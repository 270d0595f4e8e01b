/*
 * Reads the similar-letter grouping flag once at construction, defaulting to true.
 */
package dralalio.launcher.util

import android.content.SharedPreferences

class GroupSimilarLettersPref(pref: SharedPreferences) {
    val groupSimilarLetters = pref.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)
}
