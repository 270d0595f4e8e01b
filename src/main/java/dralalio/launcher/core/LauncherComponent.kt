/*
 * Adds launcher-level services on top of SaveSystemComponent, so they are constructed after every
 * AppComponent and SaveSystemComponent property exists.
 */
package dralalio.launcher.core

import app.launcher.CalendarIntents
import app.launcher.ShortcutManager
import app.launcher.UsageManager
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.sesame.SesameIntegration

open class LauncherComponent(mw: LauncherCore.LauncherDependencies) : SaveSystemComponent(mw) {
    /**
     * Each entry here receives this mid-construction, when only properties declared above it are
     * set.
     */
    val usageManager = UsageManager(this)
    val calendarIntents = CalendarIntents(this)
    val launcherAppsCallback = LauncherAppsCallback(this)
    /**
     * Needs launcherAppsCallback, so it must stay below it. Later entries likewise depend on
     * earlier ones.
     */
    val componentBinder = ComponentBinder(this, launcherAppsCallback)
    val sesameIntegration = SesameIntegration(this, componentBinder)
    val uiShortcutManager = ShortcutManager(this, launcherAppsCallback, sesameIntegration)
}
