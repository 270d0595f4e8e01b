package dralalio.launcher.dialog

abstract class DialogPage {
    var destination: DialogDestination? = null

    abstract fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage>

    open fun onStart() {}

    /**
     * Returns true by default; subclasses override to change back handling.
     */
    open fun onBackPressed(): Boolean {
        return true
    }

    open val canDismiss: Boolean
        get() = false

}
