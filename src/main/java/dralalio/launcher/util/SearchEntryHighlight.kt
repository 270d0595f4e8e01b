/*
 * Lists the highlight states a search entry can take, including none.
 */
package dralalio.launcher.util

enum class SearchEntryHighlight {
    SE_HI_NONE,
    SE_HI_OPEN_HOTKEY,
    SE_HI_HIDDEN,
    SE_HI_RECENTLY_INSTALLED
}
