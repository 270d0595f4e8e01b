package app.launcher

import android.content.Context
import android.content.SharedPreferences

/** Reads what a token request needs: the backend address (a setting) and the app's version. */
object AuthTokens {
    const val KEY_BACKEND_URL = "dralalio.launcher.key.BACKEND_URL"
    const val DEFAULT_BACKEND_URL = "https://backend.example/api/"

    fun fetch(context: Context, preferences: SharedPreferences): JwtRequest.Mode {
        // versionName can be null; the version is then sent empty.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        // The stored setting wins; while it is unset, the built-in address is used.
        return JwtRequest.Mode(preferences.getString(KEY_BACKEND_URL, null) ?: DEFAULT_BACKEND_URL, version,
            JwtKeys.deviceId(preferences))
    }
}
