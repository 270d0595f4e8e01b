package dralalio.launcher.util

import android.content.pm.PackageManager

object LazyHelper {
    /** A value built on first read, once, on whichever thread reads it first. */
    fun <T> lazy(initializer: () -> T): Lazy<T> = kotlin.lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)

    /** When the package was last installed or updated, or 0 when it is not installed. */
    fun getLastUpdateTime(packageManager: PackageManager, packageName: String): Long = try {
        // Flags 0 is enough, since only the basic package info is needed for the timestamp.
        packageManager.getPackageInfo(packageName, 0).lastUpdateTime
    } catch (e: PackageManager.NameNotFoundException) {
        // 0 also stands for "not installed", so it compares older than any real update time.
        0L
    }
}
