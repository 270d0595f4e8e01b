/*
 * Builds a fingerprint of locale, package name, SDK level and a database version once per
 * instance. It compares that fingerprint with the one stored in preferences to tell whether the
 * system state changed, and saveStateValue writes it only when stale. The companion separately
 * stores and reads a last-update timestamp.
 */
package dralalio.launcher.util

import android.os.Build
import dralalio.launcher.core.AppComponent
import java.util.Locale

class SystemStateTracker(private val host: AppComponent) {
    private val stateValue: String = buildStateValue()

    companion object {
        private const val KEY: String = "dralalio.launcher.key.SYSTEM_STATE"

        private const val DB_VERSION = 1
        private const val UPDATE_TIME_KEY = "dralalio.launcher.key.LAST_UPDATED_DB_TIME"

        fun saveLastUpdateTime(host: AppComponent): Long = System.currentTimeMillis().also {
            with(host.preferences.edit()) {
                putLong(UPDATE_TIME_KEY, it)
                apply()
            }
        }

        fun getLastUpdateTime(host: AppComponent): Long =
            host.preferences.getLong(UPDATE_TIME_KEY, 0L).takeIf { it != 0L } ?: saveLastUpdateTime(host)
    }

    /**
     * Yields e.g. "en-US-<package>-33-1"; bumping DB_VERSION makes every stored value stale.
     */
    private fun buildStateValue(): String = buildString {
        append(
            if (SdkLevels.hasApi24) {
                host.context.resources.configuration.locales.toLanguageTags()
            } else {
                Locale.getDefault().toString()
            }
        )
        append("-")
        append(host.context.packageName)
        append("-")
        append(Build.VERSION.SDK_INT)
        append("-")
        append(DB_VERSION)
    }

    fun saveStateValue() {
        if (!isStateStale()) return

        with(host.preferences.edit()) {
            putString(KEY, stateValue)
            apply()
        }
    }

    fun isStateStale(): Boolean {
        val currentVal = host.preferences.getString(KEY, null)
        return stateValue != currentVal
    }
}
