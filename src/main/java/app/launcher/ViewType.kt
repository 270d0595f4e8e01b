/*
 * Lists five view-type constants; each ordinal follows declaration order, so reordering changes
 * ordinals.
 */
package app.launcher

enum class ViewType {
    DVT_SWITCH,
    DVT_MORE,
    DVT_DEFAULT,
    DVT_DIVIDER,
    DVT_SECONDARY_TEXT
}
