package dralalio.launcher.util

import android.content.Context
import android.os.Build

/**
 * What this device offers to the launcher's integrations.
 */
object DeviceState {
    /** Sesame hands its results to the launcher as app shortcuts, which Android has since API 25. */
    val isSesameSupported: Boolean
        get() = SdkLevels.hasApi25

    /** The Android emulator reports a generic build. */
    val isEmulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"

    /**
     * Demo mode (the hidden "demo" search command) lasts until the process ends; screens then show
     * sample content, such as a sample weather preview.
     */
    var isDemoMode = false
        /**
         * Only enableDemoMode sets it and nothing clears it. It is not stored, so it ends with the
         * process.
         */
        private set

    fun enableDemoMode() {
        isDemoMode = true
    }

    /**
     * A custom icon choice was stored (IconPackManager.setCustomIcon): queues the upload of the
     * stored choices, keeping an upload that is already queued.
     */
    fun logEvent(context: Context) = IconUploader.upload(context, false)

    /**
     * Pro is unlocked by a verified purchase or subscription only: no device state unlocks it.
     */
    fun isUnlocked(): Boolean = false

    /** A restricted profile (no account changes allowed) does not get the one-time purchase. */
    fun isRestricted(context: Context): Boolean =
        (context.getSystemService(Context.USER_SERVICE) as android.os.UserManager)
            .userRestrictions.getBoolean(android.os.UserManager.DISALLOW_MODIFY_ACCOUNTS)

    /** The installed app is a debuggable build. */
    val isDebugBuild: Boolean
        get() = dralalio.launcher.core.LauncherApplication.isDebugBuild()

    fun isDebug(): Boolean = isDebugBuild

    /** Debug builds re-run purchase verification on every store sync. */
    fun forcePurchaseRefresh(): Boolean = isDebugBuild

    /** Set while verification keeps failing for an entitled user, so the warning prompt shows. */
    @Volatile
    var isLicenseGraceMode = false

    /** Debug switches of the purchase code. */
    val debug = PurchaseDebug()

    class PurchaseDebug {
        /** Makes every verification fail with code 7 (only settable in debug builds). */
        var isTestMode = false
            set(value) {
                // Outside debug builds any assignment leaves it false, so release builds never
                // fail verification on purpose.
                field = value && isDebugBuild
            }
    }

    /**
     * Tablet means a smallest width of 600dp or more. It is read from the system resources, so
     * this app's own configuration overrides do not count.
     */
    val isTablet: Boolean
        get() = android.content.res.Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    /**
     * Also read from the system resources' configuration rather than this app's.
     */
    val isLandscape: Boolean
        get() = android.content.res.Resources.getSystem().configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
}
