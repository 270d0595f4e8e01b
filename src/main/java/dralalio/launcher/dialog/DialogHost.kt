package dralalio.launcher.dialog

import android.app.Activity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherCore
import kotlinx.coroutines.CoroutineScope

/**
 * Hosts are coroutine scopes, so work launched on a host is bound to its lifetime, not to a single
 * presenter.
 */
interface DialogHost : CoroutineScope, androidx.lifecycle.LifecycleOwner {

    val spec: DialogDestination

    val component: LauncherCore

    val activity: Activity

    val container: ViewGroup

    /**
     * Mutable so the host can swap in the presenter created by createPresenter for the current
     * page. Not named presenter: HomeActivity, a host, has a presenter of its own.
     */
    var dialogPresenter: BaseDialogPresenter<out DialogPage>?

    val inputMethodManager: InputMethodManager
}
