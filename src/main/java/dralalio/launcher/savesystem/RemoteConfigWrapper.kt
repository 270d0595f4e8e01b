/*
 * Reads Firebase Remote Config values and treats any value not fetched from the server as unset.
 * The default FirebaseApp is initialised before the instance is taken. Getters return null until a
 * fetch has been activated.
 */
package dralalio.launcher.savesystem

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class RemoteConfigWrapper(context: Context) {
    private val remoteConfig: FirebaseRemoteConfig

    init {
        FirebaseApp.initializeApp(context)
        remoteConfig = FirebaseRemoteConfig.getInstance()
    }

    private fun valueIfSet(key: String): FirebaseRemoteConfigValue? {
        val value = remoteConfig.getValue(key)
        return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) value else null
    }

    /**
     * The returned task is ignored, so callers cannot tell when new values take effect.
     */
    fun fetchAndActivate() {
        remoteConfig.fetchAndActivate();
    }

    fun getString(key: String): String? = valueIfSet(key)?.asString()

    fun getLong(key: String): Long? = valueIfSet(key)?.asLong()

    fun getBoolean(key: String): Boolean? = valueIfSet(key)?.asBoolean()
}
