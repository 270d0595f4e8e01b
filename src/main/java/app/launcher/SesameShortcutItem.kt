package app.launcher

import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.sesame.SesameItem
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/** A Sesame shortcut in a list, at the given rank; opening it runs its actions through the integration. */
class SesameShortcutItem(host: AppComponent, shortcut: SesameShortcut, index: Int) :
    SesameItem(host, shortcut, shortcut.id, shortcut.plainLabel, index) {

    fun actions(): List<ShortcutAction> = shortcut().actions

    override fun open(controller: LauncherCore, view: View?, options: AbstractLauncherItem?, bundle: Bundle?) {
        // Runs the whole shortcut through the integration; the view, options and bundle are not
        // used.
        controller.sesameIntegration.runShortcut(shortcut())
    }
}
