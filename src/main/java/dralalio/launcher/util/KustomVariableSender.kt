/*
 * Broadcasts launcher state as named variables to the wallpaper package named in WALLPAPER_SOURCE,
 * but only while that package is installed. A package observer is registered with the component
 * binder at construction, and it resends the screen variable whenever that package changes. Each
 * send copies a prebuilt template intent and adds the value.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import app.launcher.ItemKey
import app.launcher.ScreenController
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ComponentBinder

class KustomVariableSender(launcher: LauncherCore) {

    companion object {
        private const val ACTION_SEND_VAR = "org.kustom.action.SEND_VAR"
        private const val EXTRA_EXT_NAME = "org.kustom.action.EXT_NAME"
        private const val EXTRA_VAR_NAME = "org.kustom.action.VAR_NAME"
        private const val EXTRA_VAR_VALUE = "org.kustom.action.VAR_VALUE"

        private const val WALLPAPER_SOURCE = "org.kustom.wallpaper"
    }

    private val context: Context = launcher.context
    private val sourceRegistry: ComponentBinder = launcher.componentBinder
    private val settings: ScreenController = launcher.screenController

    /**
     * Its isInstalled flag gates both senders, and on a package change it runs the super handler
     * first and then pushes the current screen.
     */
    private val wallpaperObserver = object : AppComponent.PackageEntry(WALLPAPER_SOURCE) {
        override fun onPackageChanged() {
            super.onPackageChanged()
            sendScreenVar()
        }
    }

    private fun buildVarIntent(name: String) =
        Intent(ACTION_SEND_VAR)
            .putExtra(EXTRA_EXT_NAME, "niagara-launcher")
            .putExtra(EXTRA_VAR_NAME, name)

    private val screenIntent = buildVarIntent("screen")
    private val mediaPlayerIntent = buildVarIntent("media-player")

    init {
        sourceRegistry.addReleasable(wallpaperObserver)
    }

    fun sendScreenVar(screen: ItemKey? = settings.getCurrentPanel()) {
        if (!wallpaperObserver.isInstalled) return

        // Panel codes are -1 for none, 0 for HOME, 1 for ALL and 2 for any other panel, and the
        // default argument reads the current panel at call time.
        val value = when (screen) {
            null -> -1
            ItemKey.ALL -> 1
            ItemKey.HOME -> 0
            else -> 2
        }

        // Copying keeps the shared template free of the per-call value extra.
        val intent = Intent(screenIntent)
            .putExtra(EXTRA_VAR_VALUE, value)

        context.sendBroadcast(intent)
    }

    fun sendMediaPlayerVar(isPlaying: Boolean) {
        if (!wallpaperObserver.isInstalled) return

        val intent = Intent(mediaPlayerIntent)
            .putExtra(EXTRA_VAR_VALUE, isPlaying)

        context.sendBroadcast(intent)
    }
}
