package dralalio.launcher.util

/**
 * Which icon choices this device offers: the built-in dots pack and the per-app "no icon pack"
 * choice both draw through adaptive-icon era APIs (Android 8.0+).
 */
object LauncherUtilsKt {
    /**
     * False below Android 8.0; isNoneAllowed shares the same bound.
     */
    fun isDotsSupported(): Boolean = SdkLevels.hasApi26

    fun isNoneAllowed(): Boolean = SdkLevels.hasApi26
}
