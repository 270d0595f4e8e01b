package app

import dralalio.launcher.R
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage
import dralalio.launcher.dialog.SimpleSheetDialog
import dralalio.launcher.util.WebLinkOpener

/** The subscriber's billing sheet: it leads to the store's page that manages the subscription. */
class BillingDialogRequest : DialogPage() {
    override fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage> {
        val component = host.component
        return SimpleSheetDialog(host, ConfigurableDialogItem(component) {
            setTitle(R.string.billing_dialog_title)
            setMessage(R.string.billing_dialog_message)
            setPositiveButton(R.string.billing_dialog_manage) { _, _ ->
                WebLinkOpener.openUrl(host.activity,
                    "https://play.google.com/store/account/subscriptions?package=" + component.context.packageName)
            }
        })
    }
}
