/*
 * Names the places a dialog can be shown, including none.
 */
package dralalio.launcher.dialog

enum class DialogDestination {
    HOME,
    SETTINGS,
    PRO,
    NONE,
}
