/*
 * Adapter for selection sheets built from ListItems. Subheader rows use TitleViewHolder, and
 * checkbox, radio or switch rows use CheckableViewHolder. Rows are immutable: a click adds toggled
 * copies to items and then calls the listener. getCheckedIds reads back the values of the checked
 * rows.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import app.launcher.SheetAdapter

import dralalio.launcher.R
import dralalio.launcher.util.SwitchCaseException

class SelectionAdapter<ItemId>(
        list: List<ListItem>,
        private val listener: () -> Unit
) : SheetAdapter<SelectionAdapter.ListItem, SelectionAdapter.ItemViewHolder<out SelectionAdapter.ListItem>>(ListItem::class.java, list) {

    /**
     * Subheaders and unchecked rows are dropped, and because of erasure the cast to ItemId is
     * unchecked.
     */
    fun getCheckedIds(): Collection<ItemId> {
        return items.mapNotNull {
            (it as? CheckableItem<*>)?.takeIf { it.checked }?.let { it.value as ItemId }
        }
    }

    /**
     * The view type is the row's layout resource id; any other layout throws SwitchCaseException.
     */
    override fun createViewHolder(view: View, type: Int): TitleViewHolder<out TitleItem> {
        return when (type) {
            R.layout.tile_sheet_checkbox,
            R.layout.tile_sheet_radio_button,
            R.layout.tile_sheet_switch -> CheckableViewHolder(view)

            R.layout.tile_sheet_subheader ->
                TitleViewHolder<TitleItem>(view)

            else -> throw SwitchCaseException(type)
        }
    }

    abstract class ListItem(val id: Int) : Item<ListItem> {
        /**
         * Orders rows by ascending id: comparing id 3 with 7 gives -4, so 3 sorts first.
         */
        override fun compareTo(other: ListItem) = id - other.id

        override fun isSameItem(other: ListItem) = id == other.id

        /**
         * Base rows always match in content, so only subclasses such as CheckableItem report
         * content changes.
         */
        override fun areContentsTheSame(other: ListItem) = true
    }

    open class TitleItem(
            val title: CharSequence,
            id: Int,
            override val viewType: Int
    ) : ListItem(id)

    class CheckableItem<ItemId>(
            title: CharSequence,
            val subtitle: CharSequence?,
            id: Int,
            val value: ItemId,
            val checked: Boolean,
            viewType: Int,
            val enabled: Boolean

    ) : TitleItem(title, id, viewType) {

        override fun areContentsTheSame(other: ListItem): Boolean {
            // Throws IllegalArgumentException when the other row is not checkable. Only the
            // checked flag counts as content, so title or subtitle changes are not detected.
            require(other is CheckableItem<*>)
            return super.areContentsTheSame(other) && checked == other.checked
        }

        /**
         * Returns a copy with checked flipped and every other field kept.
         */
        fun toggled() = CheckableItem(title, subtitle, id, value, !checked, viewType, enabled)
    }

    abstract class ItemViewHolder<Item : ListItem>(view: View) : ViewHolder<ListItem>(view) {
        /**
         * Unchecked cast to the holder's own row type, which relies on createViewHolder pairing
         * view types with holders.
         */
        final override fun bind(item: ListItem) = bindItem(item as Item)

        abstract fun bindItem(item: Item)
    }

    open class TitleViewHolder<Item : TitleItem>(view: View) : ItemViewHolder<Item>(view) {
        private val titleView = itemView.findViewById<TextView>(R.id.title_text_view)

        override fun bindItem(item: Item) {
            titleView.text = item.title
        }
    }

    inner class CheckableViewHolder(view: View) : TitleViewHolder<CheckableItem<ItemId>>(view) {
        private val checkBox = itemView.findViewById<CompoundButton>(R.id.compound_button)
        private val subtitleView = itemView.findViewById<TextView>(R.id.secondary_text_view)

        init {
            setClickHandler<CheckableItem<ItemId>>(this, itemView) { _, item ->
                if (item.enabled) {
                    // Clicking an enabled row that is already checked changes nothing but still
                    // calls the listener.
                    if (!item.checked) {
                        // Check the clicked item and uncheck the other checked enabled ones
                        val newItems = items.mapNotNull {
                            (it as? CheckableItem<ItemId>)?.takeIf {
                                (it.checked || it == item) && it.enabled
                            }?.toggled()
                        }

                        // Example: with A checked and B clicked, both enabled, the new items are A
                        // unchecked and B checked; disabled checked rows are left as they are.
                        items.addAll(newItems)
                    }
                } else {
                    // Items that are not enabled toggle on their own
                    items.add(item.toggled())
                }

                // Runs on every click, including clicks that change nothing.
                listener()
            }
        }

        override fun bindItem(item: CheckableItem<ItemId>) {
            super.bindItem(item)

            checkBox.isChecked = item.checked

            val subtitle = item.subtitle
            // A null or empty subtitle hides the secondary line so the title stands alone.
            if (!subtitle.isNullOrEmpty()) {
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = subtitle
            } else {
                subtitleView.visibility = View.GONE
            }
        }
    }
}
