package dralalio.launcher.core

/**
 * Fourth link of the component chain (AppComponent -> SaveSystemComponent -> LauncherComponent ->
 * ImportComponent -> LauncherCore). Tasks that only need the loaded save system, such as
 * SystemEventReceiver and ReinitItemInfoTask, take this type.
 */
open class ImportComponent(mw: LauncherCore.LauncherDependencies) : LauncherComponent(mw)
