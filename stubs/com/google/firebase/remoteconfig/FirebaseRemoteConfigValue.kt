// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (Firebase Remote Config,
// not served by Maven Central): one value and the source it came from.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String, val source: Int) {
    fun asString(): String = value

    /** Like Firebase: an empty static value reads as 0; any other text that is no number throws. */
    fun asLong(): Long = if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) 0L else value.trim().toLong()

    /** Like Firebase: 1/true/t/yes/y/on are true, 0/false/f/no/n/off/empty are false, else throws. */
    fun asBoolean(): Boolean = when (value.trim().lowercase()) {
        "1", "true", "t", "yes", "y", "on" -> true
        "0", "false", "f", "no", "n", "off", "" -> false
        else -> throw IllegalArgumentException("[Value: $value] cannot be converted to a boolean.")
    }
}
