package dralalio.launcher.core

import android.content.Context
import app.launcher.DatabaseProvider
import dralalio.launcher.savesystem.RemoteConfigWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * What LauncherApplication.initialize prepares before the component exists: the application's
 * context and preferences, the Room database, the remote config and a snapshot of the stored data.
 */
class AppDependencies(context: Context) {
    /**
     * Falls back to the given context when there is no application context.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * The same name PreferenceManager uses for the default preferences, so both see one file.
     */
    private val preferences = appContext.getSharedPreferences(appContext.packageName + "_preferences", Context.MODE_PRIVATE)
    private val remoteConfigWrapper = RemoteConfigWrapper(appContext)

    /**
     * Each call opens the database again and builds a new LauncherCore.
     */
    fun createLauncherComponent(): LauncherCore {
        // Room refuses queries on the main thread, so the stored data is read on the IO dispatcher
        // while the caller (usually the first activity's onCreate) waits for it.
        val snapshot = runBlocking(Dispatchers.IO) {
            // Nothing is returned until the snapshot has been read.
            DatabaseSnapshot(DatabaseProvider.createDatabase(appContext))
        }
        return LauncherCore(
            LauncherCore.LauncherDependencies(appContext, preferences, remoteConfigWrapper, snapshot)
        )
    }
}
