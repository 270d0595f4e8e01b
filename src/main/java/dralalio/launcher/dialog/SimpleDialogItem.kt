/*
 * A plain dialog page whose presenter is a ResizeDialog bound to it.
 */
package dralalio.launcher.dialog

class SimpleDialogItem : DialogPage() {
    override fun createPresenter(host: DialogHost) = ResizeDialog(host, this)
}
