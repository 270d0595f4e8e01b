package app.launcher

import android.content.Context
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogPage

/**
 * Opens dialog pages from places that hold only the component: the page becomes the dialog
 * manager's current page, which the observing activity then shows.
 */
class DialogCallbacks(context: Context, private val component: AppComponent) {
    fun showWith(page: DialogPage) {
        component.dialogManager.show(page)
    }
}
