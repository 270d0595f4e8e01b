package dralalio.launcher.core

import android.content.Context
import app.launcher.DatabaseProvider
import dralalio.launcher.savesystem.RemoteConfigWrapper

/**
 * What LauncherApplication.initialize prepares before the component exists: the application's
 * context and preferences, the Room database, the remote config and a snapshot of the stored data.
 */
class AppDependencies(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val preferences = appContext.getSharedPreferences(appContext.packageName + "_preferences", Context.MODE_PRIVATE)
    private val remoteConfigWrapper = RemoteConfigWrapper(appContext)

    fun createLauncherComponent(): LauncherCore {
        val dataBase = DatabaseProvider.createDatabase(appContext)
        return LauncherCore(
            LauncherCore.LauncherDependencies(appContext, preferences, remoteConfigWrapper, DatabaseSnapshot(dataBase))
        )
    }
}
