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

    /**
     * Called by DialogManager when the page is replaced or dismissed; the page is unbound from its
     * destination so it can be shown again on any host.
     */
    open fun dispose() {
        destination = null
    }

}
