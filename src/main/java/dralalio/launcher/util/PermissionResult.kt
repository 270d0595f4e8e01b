/*
 * Three outcomes of a permission request: granted, denied once, or denied permanently.
 */
package dralalio.launcher.util

enum class PermissionResult {
    GRANTED,
    DENIED_ONCE,
    DENIED_FOREVER
}
