// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, not served by
// Maven Central): events are kept in memory, in order, while collection is enabled, and logged.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    private val logged = mutableListOf<Pair<String, Bundle?>>()
    private var collectionEnabled = true

    /** The events logged so far, oldest first. */
    val events: List<Pair<String, Bundle?>>
        get() = synchronized(logged) { logged.toList() }

    /**
     * Events are only recorded here, unlike Firebase, which also sends them off.
     */
    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        synchronized(logged) { logged.add(name to params) }
        Log.d("FirebaseAnalytics", "event $name $params")
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics().also { instance = it }
    }
}
