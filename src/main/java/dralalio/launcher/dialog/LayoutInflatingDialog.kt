/*
 * Base for dialogs that inflate a layout resource chosen by the subclass into the host's container
 * view.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup

abstract class LayoutInflatingDialog<DM : DialogPage>(
        host: DialogHost,
        dialogUI: DM
) : BaseDialogPresenter<DM>(host, dialogUI) {

    protected val inflater = host.activity.layoutInflater
    protected open val container = host.container

    fun inflateLayout(): ViewGroup {
        // Inflating without attaching returns the inflated view itself, and it is then added to
        // the container here.
        val layout = inflater.inflate(layoutResId, container, false)
        container.addView(layout)
        return layout as ViewGroup
    }

    abstract protected val layoutResId: Int
}
