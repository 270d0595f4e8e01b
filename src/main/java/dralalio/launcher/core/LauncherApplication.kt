/*
 * Sets up the launcher process: on creation it turns on debug logging and StrictMode only for
 * debuggable builds, then prepares the app dependencies. The companion holds the process-wide
 * state. getOrCreateLauncherComponent builds a single LauncherCore from those dependencies under a
 * lock, calling initialize first if needed, and then drops the dependencies. onTerminate ends and
 * clears that component.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import androidx.work.Configuration
import app.launcher.DebugLogging
import dralalio.launcher.util.applyStrictPolicy

class LauncherApplication : Application(), Configuration.Provider {

    /** WorkManager starts on first use with this configuration where no manifest entry started it. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onTerminate() {
        super.onTerminate()
        launcherComponent?.terminate()
        launcherComponent = null
    }

    override fun onCreate() {
        super.onCreate()
        enableDebugChecks()
        initialize(this)
    }

    private fun enableDebugChecks() {
        // The flag comes from the installed application's flags, and release builds stop at the
        // next check.
        isDebuggable =
            0 != this.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        if (!isDebuggable) return
        DebugLogging.plant(DebugLogging.DebugTree())
        enableStrictMode()
    }

    private fun enableStrictMode() {
        // Disk reads and writes on the thread pass, and every other detected violation is logged
        // and shown as a dialog.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder().detectAll().permitDiskReads().permitDiskWrites().penaltyLog().penaltyDialog().build()
        )
        val builder = StrictMode.VmPolicy.Builder()
        builder.applyStrictPolicy()
        StrictMode.setVmPolicy(builder.penaltyLog().build())
    }


    companion object {
        private var appDependencies: AppDependencies? = null
        var isInitialized: Boolean = false
        private set

        private var isDebuggable: Boolean = false
        @Volatile
        private var launcherComponent: LauncherCore? = null

        fun isDebugBuild() = isDebuggable

        @Synchronized
        fun initialize(context: Context) {
            // Later calls return here, even after the component has cleared appDependencies,
            // because isInitialized stays true.
            if (isInitialized) return
            require(appDependencies == null)

            appDependencies = AppDependencies(context)
            isInitialized = true
        }

        // Double-checked creation; the dependencies are released once the component exists
        fun getOrCreateLauncherComponent(context: Context): LauncherCore {
            // The first read of the volatile field skips the lock. The second check inside
            // synchronized stops two threads from each building a component.
            launcherComponent?.let { return it }
            synchronized(this) {
                return launcherComponent ?: run {
                    this.initialize(context)
                    appDependencies!!.createLauncherComponent().also {
                        launcherComponent = it
                        appDependencies = null
                    }
                }
            }
        }
    }
}
