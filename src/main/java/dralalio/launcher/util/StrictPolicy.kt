package dralalio.launcher.util

import android.os.StrictMode

/**
 * The VM checks of debug builds: leaked closeables, SQLite cursors, registrations and activities.
 */
fun StrictMode.VmPolicy.Builder.applyStrictPolicy(): StrictMode.VmPolicy.Builder =
    detectLeakedClosableObjects()
        .detectLeakedSqlLiteObjects()
        .detectLeakedRegistrationObjects()
        .detectActivityLeaks()
