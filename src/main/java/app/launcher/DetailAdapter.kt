/*
 * Builds the option sheet shown for a launcher item: a RecyclerView adapter whose rows are chosen
 * from the item kind held by `source` and from the state of several `host.feed` lists. The
 * constructor picks a list builder, then splits the result by `DetailAction` ordinal against
 * `MORE`. Rows ranked below `MORE` are shown at once and the rest are kept back behind a MORE row.
 * The rows live in a `SortedList` ordered by action type, which drives all insert, move and remove
 * notifications. Click handling runs through one listener per holder, which dispatches on the
 * row's `DetailAction` and usually ends by calling `callbacks.dismiss()`.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import app.launcher.DetailAction.*
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.FillScreenDialog
import dralalio.launcher.dialog.SimpleDialogItem
import dralalio.launcher.sesame.SesameActionItem
import dralalio.launcher.util.KeyEncoder
import dralalio.launcher.util.WebLinkOpener
import dralalio.launcher.util.PackageStamp
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.buildStoreUrl
import dralalio.launcher.R
import common.WidgetsPage
import dralalio.launcher.util.ViewAnimations

/**
 * `showMore` takes priority over the item type, so when it is true the sheet holds only the
 * settings rows, whatever `itemInfo` is.
 */
class DetailAdapter(private val host: LauncherCore, private val callbacks: DetailCallbacks,
                    private val source: ItemSource, showMore: Boolean) :
    RecyclerView.Adapter<DetailAdapter.BaseHolder>() {

  private val itemInfo = source.itemInfo

  private val context = host.context
  /**
   * Created on first use and kept, so the MORE row added in `init` is the same instance that
   * `expandMore` later removes from the sorted list. NONE skips locking, so this must only be
   * touched from one thread.
   */
  private val moreItemLazy = lazy(LazyThreadSafetyMode.NONE) { MoreItem(MORE, KeyEncoder.nextIndex(), ViewType.DVT_MORE) }

  // entries ranked after MORE, shown once the list is expanded
  private val items: List<DetailItem>

  /**
   * Sorted by `DetailItem.compareTo`, so row order comes from the `DetailAction` declaration
   * order, not from the order in which builders add rows.
   */
  private val differ = SortedList(DetailItem::class.java,
      object : SortedList.Callback<DetailItem>() {
        // Ids come from `KeyEncoder.nextIndex()` at creation, so two rows match only if they are
        // the same created item.
        override fun areItemsTheSame(item1: DetailItem, item2: DetailItem): Boolean {
          return item1.id == item2.id
        }

        override fun onInserted(position: Int, count: Int) {
          notifyItemRangeInserted(position, count)
        }

        override fun onChanged(position: Int, count: Int) {
          notifyItemRangeChanged(position, count)
        }

        // Returning false means any matched row is always reported as changed and rebound.
        override fun areContentsTheSame(oldItem: DetailItem, newItem: DetailItem): Boolean {
          return false
        }

        override fun compare(o1: DetailItem, o2: DetailItem): Int {
          return o1.compareTo(o2)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
          notifyItemMoved(fromPosition, toPosition)
        }

        override fun onRemoved(position: Int, count: Int) {
          notifyItemRangeRemoved(position, count)
        }
      })

  init {
    // Stable ids are the `DetailItem.id` values returned by `getItemId`.
    setHasStableIds(true)

    // Checked top to bottom, so an item of two matching kinds gets the first branch; any other
    // kind throws.
    val list = when {
      showMore -> settingsItems()
      itemInfo is LaunchItem -> appItems()
      itemInfo is ShortcutCreateEvent -> shortcutItems(itemInfo)
      itemInfo is WidgetResizer -> widgetItems()
      itemInfo is SesameShortcutItem || itemInfo is SesameActionItem -> sesameItems()
      else -> throw SwitchCaseException("wrong itemInfo type")
    }

    // Example: with four rows, two ranked before MORE and two after, the sheet first shows the two
    // plus the MORE row, and the other two go to `items`. A row whose type is MORE itself lands in
    // neither split list.
    val max = MORE.ordinal
    items = list
        .filter { it.type.ordinal > max }

    // When nothing ranks after MORE, the full list is shown and no MORE row is created.
    if (items.isEmpty()) {
      differ.addAll(list)
    } else {
      differ.addAll(list
          .filter { it.type.ordinal < max }
          .plus(moreItemLazy.value))
    }
  }

  /**
   * A pinned shortcut gets the full action set plus removal. An unpinned one gets only the add
   * row.
   */
  private fun shortcutItems(
      info: ShortcutCreateEvent): MutableList<DetailItem> {
    return mutableListOf<DetailItem>().apply {
      if (info.isShortcutPinned) {
        addActions(shortcutInfo, this)
        add(SHORTCUT_REMOVE.createItem())
      } else {
        add(SHORTCUT_ADD.createItem())
      }
    }
  }

  private fun appItems(): MutableList<DetailItem> {
    val options = mutableListOf<DetailItem>()
    addActions(shortcutInfo, options)
    return options
  }

  /**
   * Re-reads `source.itemInfo` on each access and throws if it is not an `ItemInfo`, so click
   * branches using it fail for other item kinds.
   */
  private val shortcutInfo: ItemInfo
    get() {
      val info = source.itemInfo
      return info as? ItemInfo ?: throw SwitchCaseException(info.toString())
    }

  /**
   * Maps each action to its icon and string resources. Actions with no mapping throw, so rows such
   * as NO_UNINSTALL and CALENDAR_LAUNCH_TIP are built directly with `ActionItem` rather than
   * through here.
   */
  private fun DetailAction.createItem(): DetailItem {
    return when (this) {
      DEFAULT_CLOCK -> ActionItem(this, R.drawable.ic_outline_clock_24dp,
          text = R.string.app_options_default_clock)
      FAVORITES_ADD -> ActionItem(this, R.drawable.ic_round_star_border_24px,
          text = R.string.app_options_favorite)
      FAVORITES_EDIT -> ActionItem(this, R.drawable.ic_outline_edit_24px,
          text = R.string.app_options_edit_favorites)
      FAVORITES_ADD_FROM_BLACKLIST -> ActionItem(this, R.drawable.ic_round_star_border_24px,
          text = R.string.app_options_favorite,
          summaryText = R.string.app_options_favorite_from_blacklist_summary)
      FAVORITES_REMOVE -> ActionItem(this, R.drawable.ic_clear_24dp,
          text = R.string.app_options_remove_from_favorites)
      BL_ADD, EXPANDED_BL_ADD -> ActionItem(this,
          R.drawable.ic_outline_eye_crossed_24dp,
          text = R.string.app_options_app_list_blacklist_add)
      BL_REMOVE -> ActionItem(this, R.drawable.ic_outline_visibility_24px,
          text = R.string.app_options_blacklist_remove)
      UNINSTALL -> ActionItem(this, R.drawable.ic_outline_delete_24dp,
          text = R.string.uninstall_drop_target_label)
      APP_INFO -> ActionItem(this, R.drawable.ic_outline_info_24dp,
          text = R.string.app_info_drop_target_label)
      SUGGESTIONS_REMOVE -> ActionItem(this,
          R.drawable.ic_block_white_24dp,
          text = R.string.app_options_suggestion_remove,
          summaryText = R.string.app_options_suggestion_remove_summary)
      SUGGESTIONS_ADD -> ActionItem(this,
          R.drawable.ic_done_white_24dp,
          text = R.string.app_options_suggestions_add,
          summaryText = R.string.app_options_suggestions_add_summary)
      MEDIA_EXPANDED, MEDIA_COLLAPSED -> ActionItem(this,
          R.drawable.ic_outline_music_note_24px,
          text = R.string.app_options_music)
      WIDGET_REMOVE -> ActionItem(this, R.drawable.ic_clear_24dp,
          text = R.string.app_options_widget_remove)
      WIDGET_REPLACE -> ActionItem(this, R.drawable.ic_autorenew_black_24dp,
          text = R.string.app_options_widget_replace)
      WIDGET_FILL_SCREEN -> ActionItem(this,
          R.drawable.ic_arrow_leftright_24dp,
          text = R.string.app_options_widget_fill_screen)
      WIDGET_RESIZE -> ActionItem(this, R.drawable.ic_crop_black_24dp,
          text = R.string.app_options_widget_resize)
      SHORTCUT_REMOVE -> ActionItem(this,
          R.drawable.ic_outline_delete_24dp,
          text = R.string.app_options_shortcut_remove)
      SHORTCUT_ADD, SESAME_SHORTCUT_ADD -> ActionItem(this,
          R.drawable.ic_outline_alphabet_24dp,
          text = R.string.app_options_shortcut_add)
      INSTALL -> ActionItem(this, R.drawable.ic_outline_get_app_24px,
          text = R.string.install_drop_target_label)
      REMOVE_UNINSTALLED -> ActionItem(this, R.drawable.ic_clear_24dp,
          text = R.string.remove_drop_target_label)
      OPEN_SETTINGS -> ActionItem(this, R.drawable.settings_gear,
          text = R.string.app_list_button_settings)
      OPEN_PRO_SCREEN -> ActionItem(this, R.drawable.ic_outline_niagara,
          text = R.string.upgrade_to_pro, summary = host.purchaseModel.label)
      CLOCK_MOVE -> ActionItem(this, R.drawable.ic_unfold_more_black_24dp,
          text = R.string.pref_move_home_widget)
      EDIT_ICON_OR_NAME -> ActionItem(this, R.drawable.ic_outline_brush_24px,
          text = R.string.app_options_edit_icon_or_name)
      else -> throw SwitchCaseException(this)
    }
  }

  /**
   * Widget rows are fixed. The order they are added here does not matter, since the sorted list
   * reorders them by action type.
   */
  private fun widgetItems(): MutableList<DetailItem> {
    return mutableListOf<DetailItem>().apply {
      add(WIDGET_RESIZE.createItem())
      add(WIDGET_FILL_SCREEN.createItem())
      add(WIDGET_REPLACE.createItem())
      add(WIDGET_REMOVE.createItem())
    }
  }

  /**
   * Appends the rows for one item to `list`, in several stages. Launch-item rows come first, then
   * an early stop for the favorites and blacklist pickers, then the edit, blacklist, suggestion,
   * favorite and media rows.
   */
  private fun addActions(itemInfo: ItemInfo,
                         list: MutableList<DetailItem>) {
    // not installed: only offer install or removal
    if (!itemInfo.isAvailable) {
      // An unavailable item returns here, so it never gets uninstall, favorites or media rows.
      list.add(INSTALL.createItem())
      list.add(REMOVE_UNINSTALLED.createItem())
      return
    }

    val sourceKey = source.key
    val data = host.feed

    // setup
    val showExtra = sourceKey == ItemKey.HOME
    // These flags are read once, so the rows reflect the feed state when the sheet opens. Clicks
    // change the feeds but do not rebuild the rows.
    val isFavorite = data.favorites.containsItem(itemInfo)
    val isBlacklisted = data.itemsOf(FeedHost.BLACKLIST).contains(itemInfo)
    val isSuggested = data.itemsOf(FeedHost.MOST_USED_BLACKLIST).contains(itemInfo)
    val isLaunchItem = itemInfo is LaunchItem
    // Only launch items can be system apps. Other items skip the uninstall and app-info block
    // entirely.
    val isSystemApp = isLaunchItem && (itemInfo as LaunchItem).isSystemApp
    // Opened from the add-to-favorites or blacklist screens, the sheet stops after the launch-item
    // rows.
    val noTiles = sourceKey == ItemKey.ADD_TO_FAVORITES || sourceKey == ItemKey.BLACKLIST

    if (isLaunchItem) {
      if (isSystemApp) {
        // System apps get a non-clickable explanation row instead of an uninstall action.
        list.add(ActionItem(NO_UNINSTALL, summaryText = R.string.uninstall_system_app_text,
            viewType = ViewType.DVT_SECONDARY_TEXT, clickable = false))
      } else {
        list.add(UNINSTALL.createItem())
      }
      list.add(APP_INFO.createItem())
      val flags = (itemInfo as LaunchItem).flags
      // Adds the tip row only when bit 0x4000 is set in the item's flags. Other bits are ignored.
      if ((flags and 0x4000L) == 0x4000L) {
        list.add(ActionItem(CALENDAR_LAUNCH_TIP,
            summaryText = R.string.pref_calendar_agenda_launch_tip_long,
            viewType = ViewType.DVT_SECONDARY_TEXT, clickable = false))
      }
    }

    // stop showing options
    if (noTiles) {
      return
    }

    // always add edit icon name action
    list.add(EDIT_ICON_OR_NAME.createItem())

    // Exactly one blacklist row is added. EXPANDED_BL_ADD differs from BL_ADD only when the source
    // is HOME.
    if (isBlacklisted) {
      list.add(BL_REMOVE.createItem())
    } else if (!showExtra) {
      list.add(BL_ADD.createItem())
    } else {
      list.add(EXPANDED_BL_ADD.createItem())
    }

    // The suggestion-removal row needs a HOME source, a non-favorite item and an item present in
    // `mostUsed`. An already-hidden suggestion always gets the re-add row instead.
    if (isSuggested) {
      list.add(SUGGESTIONS_ADD.createItem())
    } else if (showExtra && !isFavorite && host.feed.mostUsed.containsItem(itemInfo)) {
      list.add(SUGGESTIONS_REMOVE.createItem())
    }

    // Favorites offer remove plus edit. A blacklisted item gets the variant whose summary explains
    // it is coming from the blacklist.
    if (isFavorite) {
      list.add(FAVORITES_REMOVE.createItem())
      list.add(FAVORITES_EDIT.createItem())
    } else if (isBlacklisted) {
      list.add(FAVORITES_ADD_FROM_BLACKLIST.createItem())
    } else {
      list.add(FAVORITES_ADD.createItem())
    }

    // Counts as moved only for pro users whose item is in the MEDIA feed.
    val moveMedia =
        data.itemsOf(FeedHost.MEDIA).contains(itemInfo) && host.purchaseModel.getState().isPro
    val mediaFlags = if (isLaunchItem) (itemInfo as LaunchItem).flags else 0L
    // Example: a non-pro user whose launch item has bit 0x10 set gets MEDIA_COLLAPSED with the
    // switch off. With the bit clear, the user gets MEDIA_EXPANDED, also off. Non-launch items use
    // flags 0, so they only reach the collapsed row when `moveMedia` is true.
    if (!moveMedia && (mediaFlags and 0x10L) != 0x10L) {
      list.add(createSwitchItem(MEDIA_EXPANDED, false))
    } else {
      list.add(createSwitchItem(MEDIA_COLLAPSED, moveMedia))
    }
  }

  /**
   * `checked` is the state the switch is about to take. Returning true lets the caller toggle the
   * switch. Returning false leaves it unchanged.
   */
  private fun handleMediaClick(
      item: DetailItem, checked: Boolean): Boolean {
    return when (item.type) {
      MEDIA_COLLAPSED, MEDIA_EXPANDED -> {
        // Non-pro users are sent to the upgrade screen instead, and the feed is untouched.
        if (!host.purchaseModel.getState().isPro) {
          host.eventBus.runAction(HomeAction.LAUNCH_PRO_UPGRADE)
          return false
        }
        if (checked) {
          host.feed.getFeed(FeedHost.MEDIA)?.addItems(listOf(shortcutInfo))
        } else {
          host.feed.getFeed(FeedHost.MEDIA)?.removeItemsAndNotify(listOf(shortcutInfo))
        }
        true
      }
      else -> throw SwitchCaseException(item.type)
    }
  }

  /**
   * Only the two media actions have a switch row. Any other type throws.
   */
  private fun createSwitchItem(type: DetailAction,
                              enabled: Boolean): SwitchItem {
    return when (type) {
      MEDIA_COLLAPSED, MEDIA_EXPANDED -> SwitchItem(type, KeyEncoder.nextIndex(), ViewType.DVT_SWITCH,
          icon = context.getDrawable(R.drawable.ic_outline_music_note_24px),
          header = context.getText(R.string.app_options_music),
          summary = context.getText(R.string.app_options_music_summary), switched = enabled)
      else -> throw SwitchCaseException(type)
    }
  }

  /**
   * The pro row is offered only while the purchase state is not pro.
   */
  private fun settingsItems(): MutableList<DetailItem> {
    val options = mutableListOf<DetailItem>()
    options.add(OPEN_SETTINGS.createItem())

    if (!host.purchaseModel.getState().isPro) {
      options.add(OPEN_PRO_SCREEN.createItem())
    }

    return options
  }

  private fun sesameItems(): List<DetailItem> {
    return listOf(SESAME_SHORTCUT_ADD.createItem())
  }

  /**
   * Adds the divider and all held-back rows, then drops the MORE row. The sorted list places each
   * by action type, so the divider's position depends on where EXPANDED_DIVIDER is declared.
   * Calling this twice would add a second divider and duplicate rows, since fresh ids differ and
   * `items` is re-added.
   */
  private fun expandMore() {
    differ.add(createDivider())
    differ.addAll(items)
    differ.remove(moreItem())
  }

  override fun getItemCount(): Int {
    return differ.size()
  }

  /**
   * Backed by `setHasStableIds(true)` in `init`.
   */
  override fun getItemId(position: Int): Long {
    return differ[position].id
  }

  override fun onBindViewHolder(holder: BaseHolder, position: Int) {
    val item = differ[position]
    item.bindViewHolder(holder)
  }

  /**
   * Clears any running view animation so a recycled row does not carry it into its next binding.
   */
  override fun onViewRecycled(holder: BaseHolder) {
    super.onViewRecycled(holder)
    holder.itemView.clearAnimation()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
    // `viewType` is the `ViewType` ordinal produced by `getItemViewType`, so the two must keep
    // using the same enum.
    val type = ViewType.values()[viewType]
    val inflater = LayoutInflater.from(parent.context)
    val holder = when (type) {
      ViewType.DVT_DIVIDER ->
        BaseHolder(inflater.inflate(R.layout.detail_tile_divider, parent, false), this)
      ViewType.DVT_DEFAULT ->
        IconTextHolder(inflater.inflate(R.layout.detail_tile_default, parent, false), this)
      ViewType.DVT_SWITCH ->
        SwitchHolder(inflater.inflate(R.layout.detail_tile_switch, parent, false), this)
      ViewType.DVT_SECONDARY_TEXT ->
        IconTextHolder(inflater.inflate(R.layout.detail_tile_secondary, parent, false), this)
      ViewType.DVT_MORE ->
        BaseHolder(inflater.inflate(R.layout.detail_expand, parent, false), this)
    }
    return holder
  }

  override fun getItemViewType(position: Int): Int {
    return differ[position].viewType.ordinal
  }

  private fun moreItem(): DetailItem {
    return moreItemLazy.value
  }

  /**
   * Each call creates a new id, so the divider is a new row every time.
   */
  private fun createDivider() =
      DetailItem(EXPANDED_DIVIDER, KeyEncoder.nextIndex(), ViewType.DVT_DIVIDER)

  /**
   * Installed once per holder when it is created. The row is looked up from `adapterPosition` at
   * click time, so recycling a holder needs no rebinding of the listener.
   */
  private fun bindClickListener(holder: BaseHolder, view: View) {
    view.setOnClickListener { clicked ->
      val position = holder.adapterPosition
      // Ignores clicks while the holder is detached or mid-removal and has no position.
      if (position == RecyclerView.NO_POSITION) return@setOnClickListener

      // Rows without clickable set, such as dividers and the read-only text rows, fall out at the
      // next check.
      val item = differ[position]

      // ignore click if item is non clickable
      if (!item.isClickable) return@setOnClickListener

      // Switch rows skip analytics and the action switch below. The visual toggle happens only
      // after the feed change was accepted, but the sheet is still dismissed either way.
      if (holder is SwitchHolder) {
        // The click arrives before the switch flips, so the new state is the inverse of the
        // current one.
        val checked = !holder.switchView.isChecked
        if (handleMediaClick(item, checked)) {
          item.onItemClick(holder, clicked)
        }
      } else {
        // Analytics are logged before dispatch, so even rows that keep the sheet open are
        // recorded.
        host.analytics.logTypedEvent(item.type)

        when (item.type) {
          DEFAULT_CLOCK -> {
          }
          FAVORITES_ADD, FAVORITES_ADD_FROM_BLACKLIST -> {
            host.feed.favorites.addItems(listOf(shortcutInfo))
            host.screenController.showAddFavorites()
          }
          FAVORITES_EDIT -> {
            host.screenController.showAddFavorites()
          }
          FAVORITES_REMOVE -> {
            host.feed.favorites.removeItemsAndNotify(listOf(shortcutInfo))
          }
          SHORTCUT_ADD -> {
            host.uiShortcutManager.pinShortcut(shortcutInfo as ShortcutCreateEvent)
          }
          SESAME_SHORTCUT_ADD -> {
            host.uiShortcutManager.onItemClick(shortcutInfo)
          }
          UNINSTALL, SHORTCUT_REMOVE -> {
            shortcutInfo.unpinOrUninstall(host)
          }
          APP_INFO -> {
            host.launcherAppsCallback.startAppDetails((shortcutInfo as LaunchItem).componentKey, null, null)
          }
          BL_ADD, EXPANDED_BL_ADD -> {
            host.feed.getFeed(FeedHost.BLACKLIST)?.addItems(listOf(shortcutInfo))
          }
          BL_REMOVE -> {
            host.feed.getFeed(FeedHost.BLACKLIST)?.removeItemsAndNotify(listOf(shortcutInfo))
          }
          SUGGESTIONS_REMOVE -> {
            host.feed.getFeed(FeedHost.MOST_USED_BLACKLIST)?.addItems(listOf(shortcutInfo))
          }
          SUGGESTIONS_ADD -> {
            host.feed.getFeed(FeedHost.MOST_USED_BLACKLIST)?.removeItemsAndNotify(listOf(shortcutInfo))
          }
          // Branches that return early keep the sheet open. Expanding, dialogs and the edit dialog
          // do this, while all other branches fall through to dismissal.
          MORE -> {
            expandMore()
            return@setOnClickListener
          }
          WIDGET_RESIZE -> {
            host.dialogs.showWith(SimpleDialogItem())
            return@setOnClickListener
          }
          WIDGET_FILL_SCREEN -> {
            host.dialogs.showWith(FillScreenDialog.FillScreenConfig(source.point,
                itemInfo as WidgetResizer))
            return@setOnClickListener
          }
          WIDGET_REPLACE -> {
            WidgetsPage.isSupported(host)
          }
          WIDGET_REMOVE -> {
            host.feed.widgetNode.replaceWidget(null)
          }
          INSTALL -> {
            // Builds a store link for the missing package and opens it from the clicked view.
            val pkg = shortcutInfo.helper.packageName
            val storeUrl = buildStoreUrl(context, pkg)
            WebLinkOpener.openUrlFromView(context, storeUrl, view)
          }
          REMOVE_UNINSTALLED -> {
            val packageKey = shortcutInfo.helper
            val packageName = packageKey.packageName
            // The stamp pairs the package name with the user's serial number. `user` must be
            // non-null here or the `!!` throws.
            val key = PackageStamp(packageName, host.users.serialOf(packageKey.user!!))
            DeleteShortcutsTask(host, listOf(key))
          }
          OPEN_SETTINGS -> {
            host.eventBus.runAction(HomeAction.LAUNCH_SETTINGS)
          }
          OPEN_PRO_SCREEN -> {
            host.eventBus.runAction(HomeAction.LAUNCH_PRO_UPGRADE)
          }
          CLOCK_MOVE -> {
            host.dialogs.showWith(SimpleDialogItem())
            return@setOnClickListener
          }
          EDIT_ICON_OR_NAME -> {
            host.eventBus.runAction(HomeAction.SHOW_EDIT_ICON_OR_NAME_DIALOG, shortcutInfo)
            return@setOnClickListener
          }
          else -> throw SwitchCaseException(item.type)
        }
      }
      // Reached by every non-returning branch, including switch clicks that the non-pro check
      // rejected.
      callbacks.dismiss()
    }
  }

  /**
   * Inner class, so rows can reach the adapter's `context` and `host`. The base type binds nothing
   * and is not clickable, which suits divider rows.
   */
  open inner class DetailItem(
      val type: DetailAction,
      val id: Long,
      val viewType: ViewType) : Comparable<DetailItem> {

    /**
     * Never reassigned in this class, so two rows of the same action type compare as equal.
     */
    private var position: Int = 0

    /**
     * Orders by `DetailAction` declaration order first. The tiebreak only applies within one type.
     */
    override fun compareTo(that: DetailItem): Int {
      val compareTo = type.compareTo(that.type)

      return if (compareTo == 0) {
        position - that.position
      } else {
        compareTo
      }
    }

    open fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {}

    open fun bindViewHolder(holder: RecyclerView.ViewHolder) {}

    open val isClickable: Boolean
      get() = false
  }

  /**
   * Resource ids of 0 mean no resource. Those leave the drawable, title or summary null, unless an
   * explicit object is passed, as `SwitchItem` does.
   */
  open inner class ActionItem(
      type: DetailAction,
      @DrawableRes icon: Int = 0,
      drawable: Drawable? = if (icon != 0) context.getDrawable(icon) else null,
      @StringRes text: Int = 0,
      title: CharSequence? = if (text != 0) context.getString(text) else null,
      @StringRes summaryText: Int = 0,
      summary: CharSequence? = if (summaryText != 0) context.getString(summaryText) else null,
      id: Long = KeyEncoder.nextIndex(),
      viewType: ViewType = ViewType.DVT_DEFAULT,
      private val clickable: Boolean = true
  ) : DetailItem(type, id, viewType) {

    private val iconDrawable = drawable

    private val title = title

    private val summary = summary

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
      super.bindViewHolder(holder)
      val textHolder = holder as IconTextHolder
      textHolder.iconView?.setImageDrawable(iconDrawable)
      textHolder.headerView?.text = title
      val contentView = textHolder.contentView
      if (contentView != null) {
        val summaryText = summary
        // An empty or null summary hides the content view entirely, instead of leaving a blank
        // line.
        if (summaryText?.isNotEmpty() == true) {
          contentView.visibility = View.VISIBLE
          contentView.text = summaryText
        } else {
          contentView.visibility = View.GONE
        }
      }
    }

    /**
     * Final, so every action row, switches included, follows the constructor flag, which defaults
     * to true.
     */
    final override val isClickable: Boolean
      get() = clickable
  }

  /**
   * The only non-action row that accepts clicks. Its click is handled by the MORE branch of the
   * listener.
   */
  inner class MoreItem(type: DetailAction, id: Long, viewType: ViewType) :
      DetailItem(type, id, viewType) {

    override val isClickable: Boolean
      get() = true
  }

  /**
   * Requires a `SwitchHolder`, which `onCreateViewHolder` creates for DVT_SWITCH rows.
   */
  inner class SwitchItem(
      type: DetailAction,
      id: Long,
      viewType: ViewType,
      icon: Drawable?,
      header: CharSequence?,
      summary: CharSequence?,
      private val switched: Boolean
  ) : ActionItem(type, drawable = icon, title = header, summary = summary,
      id = id, viewType = viewType) {

    /**
     * Called only after `handleMediaClick` accepted the change, so the switch shows the new feed
     * state.
     */
    override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
      super.onItemClick(holder, view)
      (holder as SwitchHolder).switchView.toggle()
    }

    /**
     * Runs after the icon and text binding in `ActionItem`, then sets the switch from the state
     * captured when the row was built.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
      super.bindViewHolder(holder)
      (holder as SwitchHolder).switchView.isChecked = switched
    }
  }

  /**
   * Every holder registers the adapter's click listener on its root view at construction.
   */
  open class BaseHolder(view: View, adapter: DetailAdapter) : RecyclerView.ViewHolder(view) {
    init {
      adapter.bindClickListener(this, view)
    }
  }

  /**
   * Any of these views may be missing from a layout. Binding code uses safe calls for them.
   */
  open class IconTextHolder(view: View, adapter: DetailAdapter) : BaseHolder(view, adapter) {
    val iconView: ImageView? = view.findViewById(R.id.icon_image_view)
    val headerView: TextView? = view.findViewById(R.id.header_text_view)
    val contentView: TextView? = view.findViewById(R.id.content_text_view)
  }

  /**
   * Unlike the text views, the switch lookup is non-null, so the switch layout must contain
   * `compound_button`.
   */
  class SwitchHolder(view: View, adapter: DetailAdapter) : IconTextHolder(view, adapter) {
    val switchView: SwitchCompat = view.findViewById(R.id.compound_button)
  }
}
