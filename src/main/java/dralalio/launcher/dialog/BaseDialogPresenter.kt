package dralalio.launcher.dialog

import dralalio.launcher.util.FavoritesLayoutCalculator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Presenters register with the settings store on construction and unregister in detach, so detach
 * must run once the dialog is gone or the registration outlives it.
 */
abstract class BaseDialogPresenter<DM : DialogPage>(
    val host: DialogHost,
    val model: DM,
) : CoroutineScope, FavoritesLayoutCalculator.LayoutListener {

    private val scope = MainScope()
    override val coroutineContext get() = scope.coroutineContext

    val core = host.component
    val context = core.context

    init {
        core.layoutCalculator.addListener(this, notifyNow = false)
    }

    fun reloadModel() {
        core.dialogManager.dismissSheet(model, false)
    }

    abstract fun render()

    /**
     * Closes this presenter's page as a back press does; returns false when the page refuses or
     * is no longer the current one.
     */
    fun onBackPressed() = core.dialogManager.dismissSheet(model, true)

    open fun detach() {
        // Cancelling first stops any coroutines launched on this presenter before the settings
        // store drops it.
        coroutineContext.cancel()
        core.layoutCalculator.removeListener(this)
    }

    override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {}

}
