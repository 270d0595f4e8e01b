/*
 * An item for a single action of a Sesame shortcut. Its key joins the shortcut and action ids with
 * a slash, so each action keeps its own id.
 */
package dralalio.launcher.sesame

import android.os.Bundle
import android.view.View
import app.launcher.AbstractLauncherItem
import app.launcher.ErrorReporter
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/** One action of a Sesame shortcut; opening it has Sesame run that action alone. */
class SesameActionItem(host: AppComponent, shortcut: SesameShortcut, private val action: ShortcutAction) :
    SesameItem(host, shortcut, shortcut.id + "/" + action.id, action.label, 0) {

    fun action(): ShortcutAction = action

    override fun open(controller: LauncherCore, view: View?, options: AbstractLauncherItem?, bundle: Bundle?) {
        // The view, options and bundle go unused; a false result from runAction shows a run error.
        if (!SesameFrontend.runAction(context, listOf(action.id)))
            ErrorReporter.showRunError(context)
    }
}
