/*
 * Displays an ItemSelectionDialog model's items as a selectable list with an optional small icon,
 * and hands the checked ids to the model's selection listener when the dialog detaches.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R

class ItemListDialog<ItemId>(
    host: DialogHost,
    model: ItemSelectionDialog<ItemId>,
) : ListDialog<ItemSelectionDialog<ItemId>>(host, model, model.title, model.showDivider) {

    /**
     * Starts true only for dismiss-on-select models, so closing one without picking anything
     * reports no selection; other models report on every detach.
     */
    private var isLoading: Boolean = model.dismissOnSelect
    private val smallImageView: ImageView =
        rootContainer.findViewById(R.id.small_image_view)
    /**
     * Picking an item clears isLoading so detach reports the checked ids, then closes the dialog
     * only if the model dismisses on select.
     */
    private val adapter: SelectionAdapter<ItemId> = SelectionAdapter(model.items) {
        isLoading = false
        if (model.dismissOnSelect) onBackPressed()
    }

    init {
        val icon = model.icon
        if (icon != null) {
            smallImageView.visibility = View.VISIBLE
            // A disabled model shows the icon with its tint removed.
            if (!model.enabled) smallImageView.imageTintList = null
            smallImageView.setImageDrawable(icon)
        } else {
            smallImageView.visibility = View.GONE
        }

        recyclerView.adapter = adapter
    }

    override fun detach() {
        super.detach()
        if (!isLoading) model.selectionListener?.invoke(adapter.getCheckedIds())
    }

    override fun onInsetsApplied() {
        super.onInsetsApplied()
        animateIn()
    }
}
