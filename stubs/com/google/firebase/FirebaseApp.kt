// Stand-in for com.google.firebase.FirebaseApp (Firebase core, not served by Maven Central):
// holds the one default app that initializeApp creates for the process.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp =
            default ?: FirebaseApp().also { default = it }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            checkNotNull(default) { "Default FirebaseApp is not initialized in this process" }
    }
}
