package dralalio.launcher.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage

/**
 * Base of the home screen activity: holds the application's component (appComponent), lets open
 * dialogs take the back press first, and applies the window flags and the status bar state. The
 * activity is itself the dialog host that the dialog manager registers: the dialog pages meant for
 * this screen (getDialogType) show in its container, bound to its lifecycle and coroutine scope.
 */
abstract class BaseLauncherActivity : RootActivity(), DialogHost {
    lateinit var appComponent: LauncherCore

    override val inputMethodManager: InputMethodManager by lazy {
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /** The remembered status bar state; peeking shows the bar without changing it. */
    private var statusBarHidden = false

    /** Set when a home key press reached this activity, cleared when it is paused. */
    var homeKeyPressed = false
        private set

    open fun getDialogType(): DialogDestination = DialogDestination.NONE

    /**
     * The spec is read from getDialogType on every access.
     */
    override val spec: DialogDestination get() = getDialogType()
    override val component: LauncherCore get() = appComponent
    override val activity: Activity get() = this
    override var dialogPresenter: BaseDialogPresenter<out DialogPage>? = null

    /** Window flags (WindowManager.LayoutParams) added before the content is created. */
    open fun getWindowLayoutFlags(): Int = 0

    fun setHomeKeyPressed(pressed: Boolean) {
        homeKeyPressed = pressed
    }

    /**
     * Returns true when an open dialog took the back press.
     */
    open fun handleBackPressed(): Boolean = appComponent.dialogManager.dismiss(true)

    /**
     * Subclasses change back handling through handleBackPressed. True there skips the default back
     * action.
     */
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
        // Hiding needs both the request and the remembered state. hidden=true with remember=false
        // keeps the bar while the remembered state is shown; hidden=false always shows it.
        if (hidden && statusBarHidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * The scrims darken the screen edges behind the system bars: the top one fades downwards, the
     * bottom one upwards, so light content stays readable under the bar icons.
     */
    fun setupScrims(top: View, bottom: View) {
        top.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(SCRIM_COLOR, Color.TRANSPARENT))
        bottom.background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(SCRIM_COLOR, Color.TRANSPARENT))
    }

    /**
     * The component is assigned before super.onCreate so it is ready for anything that runs during
     * creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        appComponent = LauncherApplication.getOrCreateLauncherComponent(this)
        window.addFlags(getWindowLayoutFlags())
        super.onCreate(savedInstanceState)
        // Registered last, after appComponent is set, since the component getter reads that
        // lateinit field.
        appComponent.dialogManager.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches any presenter still attached when the activity is destroyed.
        dialogPresenter?.detach()
    }

    companion object {
        /**
         * Black at alpha 0x40, about a quarter opaque (64/255).
         */
        private const val SCRIM_COLOR = 0x40000000
    }

    override fun onPause() {
        super.onPause()
        homeKeyPressed = false
    }
}
