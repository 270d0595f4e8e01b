package dralalio.launcher.util

enum class PermissionState {
    /**
     * Denied forever is kept apart from a single denial.
     */
    GRANTED,
    DENIED_ONCE,
    DENIED_FOREVER
}
