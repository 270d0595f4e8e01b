package app.launcher

import android.content.SharedPreferences

/**
 * Progress of the calendar onboarding, kept as bit flags in one preference: 1 once the home-events
 * sheet was answered, 2 once calendar access was granted or the onboarding closed.
 */
class OnboardingFlags(private val preferences: SharedPreferences) {
    private val value: Long get() = preferences.getLong(KEY, 0L)

    /**
     * This is true when any bit of flag is set.
     */
    fun isEnabled(flag: Long): Boolean = value and flag != 0L

    fun enable(flag: Long) = set(value or flag)

    fun set(flags: Long) {
        // apply writes to disk in the background, but later reads of value see the new flags at
        // once.
        preferences.edit().putLong(KEY, flags).apply()
    }

    companion object {
        const val KEY = "dralalio.launcher.key.ONBOARDING_FLAGS"
    }
}
