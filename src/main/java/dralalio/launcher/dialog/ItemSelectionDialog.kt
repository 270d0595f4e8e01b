/*
 * Describes a selectable list shown as a dialog page. The constructor runs the caller's setup
 * lambda on an inner builder, which gathers items, the selection listener and flags; the init
 * block then copies the builder's state into this page's properties. createPresenter hands the
 * finished page to ItemListDialog for display.
 */
package dralalio.launcher.dialog

import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class ItemSelectionDialog<ItemId>(
    host: AppComponent,
    setup: ItemSelectionBuilder.() -> Unit,
) : DialogPage() {
    override fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage> {
        return ItemListDialog(host, this)
    }

    /**
     * Picks both the row layout and whether a row counts as a radio button in addControl.
     */
    enum class ControlType {
        SWITCH,
        RADIO_BUTTON,
        CHECKBOX,
    }

    /**
     * Inner, so its defaults and setTitleRes can read the outer context while setup runs.
     */
    inner class ItemSelectionBuilder {
        var title: CharSequence? = null

        var icon: Drawable? = null
            private set

        var enabled = true
            private set

        val items = mutableListOf<SelectionAdapter.ListItem>()

        var selectionListener: ((Collection<ItemId>) -> Unit)? = null
            private set

        var cancelable = true
            private set

        var dismissOnSelect = false
            private set

        var showDivider = false
            private set

        fun setTitleRes(res: Int) {
            title = context.getText(res)
        }

        fun setDividerShown(shown: Boolean = true) {
            showDivider = shown
        }

        fun addSubheader(subtitle: CharSequence) {
            // A row's position is items.size at insertion, so it matches its index in items, e.g.
            // the third row added gets 2.
            items += SelectionAdapter.TitleItem(subtitle, items.size, R.layout.tile_sheet_subheader)
        }

        /**
         * Each id goes through updateSelection, so an id listed twice, or already checked, stays
         * checked rather than toggling back.
         */
        fun setSelectedItems(list: List<ItemId>) {
            list.forEach(::updateSelection)
        }

        /**
         * Wraps the listener so it gets one id. A collection of any other size fails the require
         * with IllegalArgumentException, even when listener is null.
         */
        fun setSingleSelectionListener(
            cancelable: Boolean = true,
            dismissOnSelect: Boolean = false,
            listener: ((ItemId) -> Unit)?,
        ) {
            // Single selection always reports exactly one item
            selectionListener = {
                require(it.size == 1)
                listener?.invoke(it.single())
            }
            this.cancelable = cancelable
            this.dismissOnSelect = dismissOnSelect
        }

        fun setSelectionListener(
            cancelable: Boolean = true,
            dismissOnSelect: Boolean = false,
            listener: (Collection<ItemId>) -> Unit,
        ) {
            selectionListener = listener
            this.cancelable = cancelable
            this.dismissOnSelect = dismissOnSelect
        }

        fun addControl(
            type: ControlType,
            value: ItemId,
            titleRes: Int,
            title: CharSequence,
            subtitleRes: Int,
            subtitle: CharSequence?,
            enabled: Boolean,
        ) {
            // This when is exhaustive over ControlType, so a new constant will not compile without
            // a layout here.
            val layoutRes = when (type) {
                ControlType.CHECKBOX -> R.layout.tile_sheet_checkbox
                ControlType.RADIO_BUTTON -> R.layout.tile_sheet_radio_button
                ControlType.SWITCH -> R.layout.tile_sheet_switch
            }

            // The last argument is true only for radio buttons.
            items += SelectionAdapter.CheckableItem(
                title,
                subtitle,
                items.size,
                value,
                enabled,
                layoutRes,
                type == ControlType.RADIO_BUTTON,
            )
        }

        fun addSwitch(
            value: ItemId,
            titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            subtitleRes: Int = 0,
            subtitle: CharSequence? = if (subtitleRes != 0) context.getText(subtitleRes) else null,
            enabled: Boolean = false,
        ) {
            addControl(
                ControlType.SWITCH,
                value,
                titleRes,
                title,
                subtitleRes,
                subtitle,
                enabled,
            )
        }

        fun addRadioButton(
            value: ItemId,
            titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            subtitleRes: Int = 0,
            subtitle: CharSequence? = if (subtitleRes != 0) context.getText(subtitleRes) else null,
            enabled: Boolean = false,
        ) {
            addControl(
                ControlType.RADIO_BUTTON,
                value,
                titleRes,
                title,
                subtitleRes,
                subtitle,
                enabled,
            )
        }

        fun addCheckbox(
            value: ItemId,
            titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            subtitleRes: Int = 0,
            subtitle: CharSequence? = if (subtitleRes != 0) context.getText(subtitleRes) else null,
            enabled: Boolean = false,
        ) {
            addControl(
                ControlType.CHECKBOX,
                value,
                titleRes,
                title,
                subtitleRes,
                subtitle,
                enabled,
            )
        }

        /**
         * Rows are replaced by toggled copies rather than changed in place. Only rows whose value
         * equals itemId and are still unchecked are replaced, so calling it again never unchecks.
         */
        fun updateSelection(itemId: ItemId) {
            // Replace every unchecked item with this value by its toggled copy
            items.forEachIndexed { index, item ->
                if (item is SelectionAdapter.CheckableItem<*> && item.value == itemId && !item.checked) {
                    items[index] = item.toggled()
                }
            }
        }
    }

    /**
     * Declared above the init block on purpose: initializers run in declaration order, so context
     * must be set before setup, which may call setTitleRes or the default title arguments, runs.
     */
    val context = host.context

    val title: CharSequence?
    val icon: Drawable?
    val enabled: Boolean
    val items: MutableList<SelectionAdapter.ListItem>
    val cancelable: Boolean
    val selectionListener: ((Collection<ItemId>) -> Unit)?
    val dismissOnSelect: Boolean
    val showDivider: Boolean

    init {
        val builder = ItemSelectionBuilder().apply {
            setup(this)
        }

        title = builder.title
        icon = builder.icon
        enabled = builder.enabled
        // The same mutable list the builder filled, not a copy, so later changes through either
        // reference are visible in both.
        items = builder.items
        // Null when setup set no listener.
        selectionListener = builder.selectionListener
        cancelable = builder.cancelable
        dismissOnSelect = builder.dismissOnSelect
        showDivider = builder.showDivider
    }
}
