/*
 * Dialog page listing icon packs with the current selection, optionally for one item.
 */
package dralalio.launcher.icon

import app.launcher.ItemInfo
import dralalio.launcher.R
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPage

class IconPackPage(
        val items: List<IconPackInfo>,
        val selectedPackName: String,
        val targetItem: ItemInfo?) : DialogPage() {

    override fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage> {
        // With no target item, the dialog is titled as the icon pack preference; otherwise it is
        // titled as the edit-icon option.
        return IconPackDialog(host, this, if (targetItem == null) R.string.pref_icon_pack else R.string.app_options_edit_icon)
    }

}
