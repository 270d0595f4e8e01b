package app.launcher

import android.content.Context
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogPage

/**
 * Opens dialog pages from places that hold only the component: the page becomes the dialog
 * manager's current page, which the observing activity then shows.
 */
class DialogCallbacks(context: Context, private val component: AppComponent) {
    /** The current screen's rows as they go to the list; the home activity's scrollbar follows them. */
    val itemsLive = MutableLiveData<List<AbstractLauncherItem>>()

    /** True while a screen builds its rows. */
    val loadingLive = MutableLiveData<Boolean>()

    fun showWith(page: DialogPage) {
        // This only sets the manager's current page. Nothing is shown until the observing activity
        // reacts.
        component.dialogManager.show(page)
    }
}
