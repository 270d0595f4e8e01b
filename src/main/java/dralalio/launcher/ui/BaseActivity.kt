/*
 * Sets up the launcher component before the platform onCreate runs, then registers the activity
 * with the dialog manager and the event bus as a dialog host. Back presses go first to open
 * dialogs, then to the subclass hook, and only then to the default handling.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage
import dralalio.launcher.util.LauncherUtil

abstract class BaseActivity : RootActivity(), DialogHost {
    /**
     * The service is looked up only on the first read of inputMethodManager.
     */
    private val inputMethodManagerLazy = LauncherUtil.lazyNone { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    override var dialogPresenter: BaseDialogPresenter<out DialogPage>? = null

    override val activity: Activity
        get() = this

    override val inputMethodManager: InputMethodManager
        get() = inputMethodManagerLazy.value

    override lateinit var component: LauncherCore

    /**
     * Subclasses return true to swallow a back press that no dialog handled.
     */
    open fun consumeBackPress() = false

    /** Window flags added to this activity's window as it is created. */
    open val windowFlags: Int
        get() = 0

    final override fun onBackPressed() {
        if (component.dialogManager.handleBackPress()) return
        if (consumeBackPress()) return

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so code reached inside it that reads the lateinit
        // component does not find it uninitialized.
        component = LauncherApplication.getOrCreateLauncherComponent(this)

        super.onCreate(savedInstanceState)
        // The default of 0 adds no flags.
        window.addFlags(windowFlags)

        component.dialogManager.register(this)
        component.eventBus.observeDialogs(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // A null presenter means none was assigned, so there is nothing to detach.
        this.dialogPresenter?.detach()
    }
}
