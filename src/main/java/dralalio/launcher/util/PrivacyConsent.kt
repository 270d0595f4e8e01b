package dralalio.launcher.util

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** The user's consent to send location data to the weather server, kept in the preferences. */
class PrivacyConsent(private val preferences: SharedPreferences) {
    /**
     * Starts from the stored value. Only accept or a stored true can raise it, and nothing lowers
     * it.
     */
    private val accepted = MutableStateFlow(preferences.getBoolean(KEY, false))

    // The preference is read again, so consent stored by another screen counts at once.
    fun isAccepted(): Boolean = accepted.value || preferences.getBoolean(KEY, false).also { if (it) accepted.value = true }

    fun accept() {
        // Stored before the flow changes, so a waiter woken by the change finds the preference
        // already set.
        preferences.edit().putBoolean(KEY, true).apply()
        accepted.value = true
    }

    /** Returns once consent is given. */
    suspend fun awaitAccepted() {
        // Waits for accept on this instance; consent stored by another instance is seen only
        // through isAccepted.
        if (!isAccepted()) accepted.first { it }
    }

    companion object {
        const val KEY = "dralalio.launcher.key.PRIVACY_CONSENT"
    }
}
