package app.launcher

import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage

/** The page of the usage dialog: it holds no state and opens UsageDialog as its presenter. */
class LauncherModel : DialogPage() {
    /**
     * Each call builds a new presenter for the given host.
     */
    override fun createPresenter(host: DialogHost) = UsageDialog(host, this)
}
