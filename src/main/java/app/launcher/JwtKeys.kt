package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import dralalio.launcher.R
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/** This device's id and the backend's public key (bundled with the app) for token checks. */
object JwtKeys {
    /**
     * Changing this key gives every device a new id on its next request.
     */
    private const val KEY_DEVICE_ID = "dralalio.launcher.key.DEVICE_ID"

    /** The device id sent with token requests; made once and kept. */
    fun deviceId(preferences: SharedPreferences): String =
        preferences.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            // Stored at once so that later calls return the same id.
            preferences.edit().putString(KEY_DEVICE_ID, it).apply()
        }

    fun create(context: Context, preferences: SharedPreferences): SignatureAlgorithm.Config {
        // The resource holds a Base64 DER X.509 (SubjectPublicKeyInfo) RSA public key. A malformed
        // value throws here or in generatePublic.
        val der = Base64.decode(context.getString(R.string.jwt_public_key), Base64.DEFAULT)
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        return SignatureAlgorithm.Config(deviceId(preferences), key)
    }
}
