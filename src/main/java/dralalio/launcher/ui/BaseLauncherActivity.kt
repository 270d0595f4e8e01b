package dralalio.launcher.ui

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.DialogDestination

/**
 * Base of the home screen activity: holds the application's component (appComponent), lets open
 * dialogs take the back press first, and applies the window flags and the status bar state.
 */
abstract class BaseLauncherActivity : RootActivity() {
    lateinit var appComponent: LauncherCore

    val inputMethodManager: InputMethodManager by lazy {
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /** The remembered status bar state; peeking shows the bar without changing it. */
    private var statusBarHidden = false

    /** Set when a home key press reached this activity, cleared when it is paused. */
    var homeKeyPressed = false
        private set

    abstract fun getContainer(): ViewGroup

    open fun getDialogType(): DialogDestination = DialogDestination.NONE

    /** Window flags (WindowManager.LayoutParams) added before the content is created. */
    open fun getWindowLayoutFlags(): Int = 0

    fun setHomeKeyPressed(pressed: Boolean) {
        homeKeyPressed = pressed
    }

    /**
     * Returns true when an open dialog took the back press.
     */
    open fun handleBackPressed(): Boolean = appComponent.dialogManager.dismiss(true)

    final override fun onBackPressed() {
        if (handleBackPressed()) return
        super.onBackPressed()
    }

    /**
     * With remember false the change is temporary (a peek): hiding then only applies when the
     * remembered state is hidden.
     */
    fun setStatusBarHidden(hidden: Boolean, remember: Boolean = true) {
        if (remember) statusBarHidden = hidden
        if (hidden && statusBarHidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * The component is assigned before super.onCreate so it is ready for anything that runs during
     * creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        appComponent = LauncherApplication.getOrCreateLauncherComponent(this)
        window.addFlags(getWindowLayoutFlags())
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        homeKeyPressed = false
    }
}
