// Stand-in for the Sesame app's bridge library (ninja.sesame.lib.bridge.v1), which no registry
// serves: the shortcut and action records that Sesame hands to the launcher.
package ninja.sesame.lib.bridge.v1

import android.content.Intent

/** One launchable action of a shortcut; its id is what SesameFrontend.runAction takes. */
class ShortcutAction(val id: String, val label: String, val intent: Intent)

/**
 * A Sesame shortcut: an app (componentName set, flattened) or a deep link into one (packageName).
 */
class SesameShortcut(
    val id: String,
    val plainLabel: String,
    val packageName: String,
    val componentName: String?,
    val actions: List<ShortcutAction>,
)

/** What a search returns at once: the query and the shortcuts that match it. */
class SearchResults(val query: String, val shortcuts: List<SesameShortcut>)
