package app.launcher

import com.google.android.material.chip.ChipGroup
import androidx.appcompat.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import common.ItemStateManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.WidgetPreviewTile
import dralalio.launcher.widget.WidgetTileBinder

/**
 * Adapter of the launcher's main list: shows the entries of the current screen and makes the
 * holder for each entry's view type (the entry's index).
 */
class ItemViewHolderFactory(private val host: LauncherCore) :
    RecyclerView.Adapter<ItemViewHolderFactory.ItemViewHolder>(), ItemStateManager {

    /** The current screen's child list itself, so the screen's in-place edits show here. */
    private var items: List<AbstractLauncherItem> = emptyList()

    /**
     * Returns the live list, not a copy.
     */
    fun getItems(): List<AbstractLauncherItem> = items

    fun replaceAll(list: List<AbstractLauncherItem>, animate: Boolean) {
        // A snapshot of the rows now shown. items is the screen's own list, and it may be the very
        // object passed in as list.
        val old = ArrayList(items)
        items = list
        if (!animate) {
            // Without animation every row binds again.
            notifyDataSetChanged()
            return
        }
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = list.size
            // Rows match by item id, and their contents count as equal when they hold the same
            // slot.
            override fun areItemsTheSame(oldPos: Int, newPos: Int) = old[oldPos].hasSameItemId(list[newPos])
            override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos].sameSlotAs(list[newPos])
        }).dispatchUpdatesTo(this)
    }

    /** Asks the current screen to hand its children over again. */
    fun reloadChildren() {
        host.screenController.screen.reloadChildren()
    }

    fun notifyRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start, count)

    fun notifyChanged(position: Int, payload: Int) = notifyItemChanged(position, payload)

    fun onItemInserted(position: Int) = notifyItemInserted(position)

    fun onItemRemoved(position: Int) = notifyItemRemoved(position)

    fun onItemChanged(position: Int) = notifyItemChanged(position)

    fun onItemRefresh(position: Int, payload: Int) = notifyItemChanged(position, payload)

    fun onItemMoved(from: Int, to: Int) = notifyItemMoved(from, to)

    /**
     * Moves one row from from to to. No range size is taken.
     */
    fun notifyRangeMoved(from: Int, to: Int) = notifyItemMoved(from, to)

    /** The sizes changed: every row is laid out again. */
    fun onLayoutChanged() = notifyItemRangeChanged(0, itemCount)

    /** Takes the row out of the shown list. */
    fun removeItemAt(position: Int) {
        (items as? MutableList<AbstractLauncherItem>)?.removeAt(position) ?: return
        // Reached only when items can be cast to a mutable list. Otherwise nothing is removed or
        // notified.
        notifyItemRemoved(position)
    }

    /**
     * Held only while attached, so selectItem does nothing on a detached adapter.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /** Scrolls the list to the row. */
    fun selectItem(position: Int) {
        recyclerView?.smoothScrollToPosition(position)
    }

    override fun getItemCount() = items.size

    /**
     * The view type is the entry's index. create maps it to a holder, so every index in use needs
     * a case there.
     */
    override fun getItemViewType(position: Int) = items[position].index

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        create(host, this, parent, viewType)

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = items[position].updateVisibility(holder)

    /**
     * Recycling is handled the same way as a release.
     */
    override fun onViewRecycled(holder: ItemViewHolder) = onHolderReleased(holder)

    override fun bindClickListener(holder: ItemViewHolder, view: View) = view.setOnClickListener {
        getItemAt(holder)?.onClicked(holder, it)
    }

    /**
     * When a row's item is gone, the long click reports as not handled.
     */
    override fun bindLongClickListener(holder: ItemViewHolder, view: View) = view.setOnLongClickListener { v ->
        getItemAt(holder)?.handleLongClick(holder, v) ?: false
    }

    override fun getItemAt(holder: RecyclerView.ViewHolder): AbstractLauncherItem? {
        // The position is NO_POSITION while a change awaits layout. It can also lie past the end
        // after the list shrank, and both cases give null.
        val index = holder.adapterPosition
        return if (index == RecyclerView.NO_POSITION || index >= items.size) null else items[index]
    }

    override fun onViewAttachedToWindow(holder: ItemViewHolder, position: Int) {
        val index = holder.adapterPosition
        if (index != RecyclerView.NO_POSITION) {
            // Passes the row's adapter position along with the position the caller gave.
            items[index].onScrolled(index, position)
        }
    }

    override fun onHolderDetached(holder: RecyclerView.ViewHolder) {
        // Detaching stops the row's icon load, just as releasing does.
        if (holder is BaseItemView) holder.launchJob(null)
    }

    override fun onHolderReleased(holder: ItemViewHolder) {
        if (holder is BaseItemView) holder.launchJob(null)
    }

    override fun onSelectedChanged(holder: ItemViewHolder, state: Boolean) {
        val item = getItemAt(holder) ?: return
        item.setHighlighted(state)
        // Binds the row again so the new highlight shows.
        notifyItemChanged(holder.adapterPosition)
    }

    /**
     * The screen controller decides on the move and carries it out.
     */
    override fun canSwap(from: Int, to: Int): Boolean = host.screenController.moveItem(from, to)

    override fun isSelectable(item: AbstractLauncherItem): Boolean =
        host.screenController.screen.isReorderable()

    /**
     * Base holder of every row. Clicks and long clicks go to the adapter that made it.
     */
    open class ItemViewHolder(
        protected val core: LauncherCore,
        protected val stateManager: ItemStateManager,
        view: View,
        isClickable: Boolean = true,
    ) : RecyclerView.ViewHolder(view) {
        val containerView: View
            get() = itemView

        // Non-clickable holders, such as the bare view of type 1, get no listeners at all.
        init {
            if (isClickable) {
                stateManager.bindClickListener(this, view)
                stateManager.bindLongClickListener(this, view)
            }
        }

        /** Whether the row can be picked up to reorder it. */
        open fun isSelectable(): Boolean {
            // A holder with no current item cannot be picked up.
            val item = stateManager.getItemAt(this) ?: return false
            return stateManager.isSelectable(item)
        }
    }

    /** A row of plain text. */
    open class TextHolder(core: LauncherCore, stateManager: ItemStateManager, view: View) :
        ItemViewHolder(core, stateManager, view) {
        val textView: TextView = view.findViewById(R.id.item_text)
    }

    /**
     * The glance header: time, date, weather and the next calendar event. The date, the event and
     * the weather take their own taps, which the item tells apart by the view's id.
     */
    class ClockHolder(core: LauncherCore, stateManager: ItemStateManager, view: View) :
        ItemViewHolder(core, stateManager, view) {
        val clockView: TextView = view.findViewById(R.id.clock)
        val dateView: TextView = view.findViewById(R.id.date)
        val weatherIcon: ImageView = view.findViewById(R.id.weather_icon)
        val temperatureView: TextView = view.findViewById(R.id.weather_temperature)
        val eventView: TextView = view.findViewById(R.id.event_text_primary)

        init {
            listOf(dateView, weatherIcon, temperatureView, eventView).forEach { stateManager.bindClickListener(this, it) }
        }
    }

    /** A prompt card: its message and icon above the button text. */
    class PromptHolder(core: LauncherCore, stateManager: ItemStateManager, view: View) :
        TextHolder(core, stateManager, view) {
        val labelView: TextView = view.findViewById(R.id.prompt_label)
        val iconView: ImageView = view.findViewById(R.id.prompt_icon)
    }

    /** The row that offers a store search for the query. */
    class SearchHolder(core: LauncherCore, stateManager: ItemStateManager, view: View) :
        ItemViewHolder(core, stateManager, view) {
        val messageView: TextView = view.findViewById(R.id.search_message)
        val hintView: TextView = view.findViewById(R.id.search_hint)
        val iconView: ImageView = view.findViewById(R.id.search_icon)
    }

    /** A notification under its app: app name, time, title line and text. */
    open class CompactViewHolder(core: LauncherCore, stateManager: ItemStateManager, view: View) :
        BaseItemView(core, stateManager, view) {
        val subtitleView: View = view.findViewById(R.id.notification_subtitle)
        val timeView: TextView = view.findViewById(R.id.notification_time)
        val itemViewHolderSpacer: TextView = view.findViewById(R.id.notification_title)
        /**
         * Narrowed to AppCompatTextView for this layout.
         */
        override val textView: AppCompatTextView = view.findViewById(R.id.notification_text)
    }

    /** A notification in full: icons, big picture and the action and reply chips. */
    class NotificationViewHolder(core: LauncherCore, stateManager: ItemStateManager, view: View) :
        CompactViewHolder(core, stateManager, view) {
        val imageView: ImageView = view.findViewById(R.id.notification_large_icon)
        val iconView: ImageView = view.findViewById(R.id.notification_small_icon)
        val largeImageView: ImageView = view.findViewById(R.id.notification_big_picture)
        val chipGroup: ChipGroup = view.findViewById(R.id.notification_chips)

        init {
            // The expand button gets its own click, so the item tells it from a tap on the row.
            stateManager.bindClickListener(this, view.findViewById(R.id.expand_button))
        }
    }

    companion object {
        fun create(launcher: LauncherCore, callbacks: ItemStateManager, parent: ViewGroup, viewType: Int): ItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Every view type needs a case here. An unknown type throws SwitchCaseException.
            return when (viewType) {
                // Types 0 and 15 share the tile layout.
                0, 15 -> BaseItemView(launcher, callbacks, inflater.inflate(R.layout.tile_item, parent, false))
                // Type 1 is an empty View that takes no clicks.
                1 -> ItemViewHolder(launcher, callbacks, View(parent.context), false)
                2 -> ClockHolder(launcher, callbacks, inflater.inflate(R.layout.dialog_content_clock, parent, false))
                3 -> PromptHolder(launcher, callbacks, inflater.inflate(R.layout.tile_prompt, parent, false))
                8 -> TextHolder(launcher, callbacks, inflater.inflate(R.layout.tile_text, parent, false))
                17 -> WidgetPreviewTile(launcher, callbacks, parent)
                18 -> WidgetTileBinder(launcher, callbacks, inflater.inflate(R.layout.tile_widget, parent, false))
                6 -> MediaViewHolder(launcher, callbacks, inflater.inflate(R.layout.tile_media, parent, false))
                4, 5 -> NotificationViewHolder(launcher, callbacks, inflater.inflate(R.layout.tile_notification, parent, false))
                22 -> SearchHolder(launcher, callbacks, inflater.inflate(R.layout.tile_search, parent, false))
                else -> throw SwitchCaseException(viewType)
            }
        }
    }
}
