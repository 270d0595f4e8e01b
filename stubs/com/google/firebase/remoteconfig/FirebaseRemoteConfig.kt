// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, not
// served by Maven Central). There is no config server here: a fetch activates nothing, and the app
// sets no defaults, so every value is Firebase's static value and none reports VALUE_SOURCE_REMOTE.
package com.google.firebase.remoteconfig

import com.google.firebase.FirebaseApp

/**
 * Here fetchAndActivate returns a Boolean, whereas Firebase returns a Task.
 */
class FirebaseRemoteConfig private constructor() {
    /** Nothing can be fetched, so nothing new is activated: always false. */
    fun fetchAndActivate(): Boolean = false

    fun getValue(key: String): FirebaseRemoteConfigValue = FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_REMOTE = 2

        private val instances = HashMap<FirebaseApp, FirebaseRemoteConfig>()

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            instances.getOrPut(FirebaseApp.getInstance()) { FirebaseRemoteConfig() }
    }
}
