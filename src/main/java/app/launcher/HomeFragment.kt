/*
 * Keeps the home screen's list of entries in `childList`, sorted by `ItemComparator`, and reports
 * each insert, change, move or removal to `homeCallbacks` by index while the screen is visible.
 * The list holds app items from four sections, a clock entry, an optional widget entry, an
 * optional media-session card and tutorial answer buttons. Feed callbacks gather the affected
 * `ItemInfo`s into a list and call `submitItems`. That runs `updateItem` for each one, which asks
 * the sections for a view and binary-searches its sorted slot. The flag `initialized` makes the
 * item callbacks do nothing until `loadItems` has built the first list in `init`. The listeners
 * registered in `init` are removed again in `unregister`.
 */
package app.launcher

import android.content.SharedPreferences
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.imported.ClockPresenter
import dralalio.launcher.notification.NotificationAccessSettings
import dralalio.launcher.notification.NotificationEntry
import app.launcher.CollectionUtils
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.GoogleAppLauncher
import dralalio.launcher.util.ItemList
import java.util.Collections

/**
 * `homeCallbacks` receives only index-level notices such as inserted, changed, moved, removed and
 * selected; every index it gets refers to `childList` after the change.
 */
class HomeFragment(core: LauncherCore, private val homeCallbacks: ItemViewHolderFactory)
  : SessionListener(core, ItemKey.HOME, arrayOf(4, 6, 9, 1, 7), null),
    ClockPresenter.TimeChangeListener, AtAGlancePresenter.InfoListener, SearchBarController.Callbacks,
    SharedPreferences.OnSharedPreferenceChangeListener, FrameScheduler.FrameListener, TutorialProvider {

  /**
   * Holds the card for the current media session; it is null when no session is active, and
   * `setEntry` replaces it.
   */
  private var notificationCard: MediaSessionWidget? = null
  private var widgetItem: WidgetListItem? = null
  /**
   * Holds the last clock entry built by `updateClockItem`; `selectClockWidget` looks it up by
   * equality and `toggleSwapClockWithWidget` removes it.
   */
  private var clockItem: ClockItem? = null
  /**
   * New item views get `setHighlighted(true)` while this is set; `refreshHideLabels(true)` pushes
   * the value to every existing child.
   */
  private var hideDesktopLabels = false
  private val appsSection = AppsSection(core, this)
  private val recentSection = RecentSection(core, this)
  private val mostUsedSection = MostUsedSection(core, this)
  private val clockSection = ClockSection(core, this)
  private val notificationManager = core.notificationManager
  /**
   * Starts as true and becomes false once the tutorial's answer button is pressed; the value is
   * stored in preferences, so it survives restarts.
   */
  private var showMostUsedTutorial: Boolean = core.preferences.getBoolean(PREF_SHOW_MOST_USED_TUTORIAL, true)
  /**
   * The order matters: `loadItems` and `createItemFor` ask the sections in this order, and the
   * first section that returns a holder decides the view for an item.
   */
  private val sectionList: List<AbstractUpdatableSection> = listOf(mostUsedSection, clockSection, appsSection, recentSection)
  private var swapClockWithWidget: Boolean = core.preferences.getBoolean(PREF_SWAP_CLOCK_WITH_WIDGET, false)
  private val itemComparator = ItemComparator()
  private var googleButton = createGoogleButton()
  /**
   * Stays false while `loadItems` runs, so item callbacks that arrive during construction return
   * at once.
   */
  private var initialized = false

  /**
   * `refreshHideLabels(false)` must run before `loadItems` so the new views see the flag.
   * `initialized` is set only after loading, so `updateItem` does nothing until then.
   */
  init {
    refreshHideLabels(false)
    core.clockPresenter.addListener(this)
    core.atAGlancePresenter.addListener(this)
    core.feed.widgetNode.addListener(this)
    loadItems()
    initialized = true
    core.shortcutManager.addListener(this)
    core.preferences.registerOnSharedPreferenceChangeListener(this)
    core.sesameManager.setCallback(this)
    reloadChildren()
    mostUsedSection.onAttached()
  }

  fun getClockSection(): ClockSection = clockSection

  fun getRecentSection(): RecentSection = recentSection

  /**
   * Returns null when the preference is off or the drawable cannot be loaded; the result is cached
   * in `googleButton` until the preference changes.
   */
  private fun createGoogleButton(): Icon2? {
    val enabled = getLauncher().preferences.getBoolean(PREF_GOOGLE_BUTTON, false)
    if (!enabled) return null
    return getLauncher().context.getDrawable(R.drawable.ic_google)?.let(::Icon2)
  }

  override fun getIcon(): Icon2? {
    return googleButton
  }

  /**
   * Only `MOST_USED_EXPLANATION` is accepted; `require` throws `IllegalArgumentException` for any
   * other kind. The prompt applies only while the flag is set, the feed has most-used items and
   * some child has kind `MOST_USED`.
   */
  override fun accepts(kind: PromptKind): Boolean {
    require(kind == PromptKind.MOST_USED_EXPLANATION)
    return showMostUsedTutorial && getLauncher().feed.mostUsed.getItems().isNotEmpty()
        && childList.any { (it as ChoiceItem).kind == HomeSection.MOST_USED }
  }

  /**
   * Pressing the button clears and stores the flag, so later calls to `requestMostUsedTutorial`
   * stop asking the manager.
   */
  override fun resolve(params: AnswerButton.AnswerButtonContext): AnswerButton {
    require(params.settings.promptKind == PromptKind.MOST_USED_EXPLANATION)
    return AnswerButton(params, R.string.tutorial_recently_used, iconRes = R.drawable.ic_outline_clock_24dp,
        style = HomeSection.MOST_USED_INFO) { _, _ -> setShowMostUsedTutorial(false) }
  }

  private fun setShowMostUsedTutorial(show: Boolean) {
    this.showMostUsedTutorial = show
    getLauncher().preferences.edit {
      putBoolean(PREF_SHOW_MOST_USED_TUTORIAL, show)
    }
  }

  /**
   * Called after every submit and tutorial update, so the prompt is requested again as long as the
   * flag stays set.
   */
  private fun requestMostUsedTutorial() {
    if (showMostUsedTutorial) {
      getLauncher().sesameManager.request(PromptKind.MOST_USED_EXPLANATION, this)
    }
  }

  fun setGoogleButton(state: Icon2?) {
    this.googleButton = state
  }

  /**
   * A null entry, or a missing card, leaves everything unchanged.
   */
  fun onNotificationChanged(entry: NotificationEntry?) {
    entry?.let { notificationCard?.onNotificationChanged(it) }
  }

  /**
   * The old card is recycled first. A session inserts a new card, or replaces the one at the same
   * sorted position. A null session removes the existing card. Either way, the variable sender
   * then learns whether a card remains.
   */
  fun setEntry(session: NotificationAccessSettings.ControllerEntry?) {
    notificationCard?.onViewRecycled()
    if (session != null) {
      notificationCard = MediaSessionWidget(getLauncher(), session)
      addOrUpdateItem(notificationCard!!, true)
    } else {
      notificationCard?.let {
        addOrUpdateItem(it, false)
        notificationCard = null
      }
    }
    getLauncher().kustomVariableSender.sendMediaPlayerVar(notificationCard != null)
  }

  override fun startGoogleSearch() {
    GoogleAppLauncher.startGoogleSearch(getLauncher().context)
  }

  override fun startGoogleVoiceSearch() {
    GoogleAppLauncher.startVoiceCommand(getLauncher().context)
  }

  /**
   * The button comes from the tutorial's own `purchaseCallbacks`; passing true replaces an entry
   * at the same sorted position instead of removing it.
   */
  override fun addTutorial(tutorial: ChoiceSettings) {
    val item = AnswerButton.AnswerButtonContext(getLauncher(), tutorial)
    updateItemAndTutorial(tutorial.purchaseCallbacks.resolve(item), true)
  }

  /**
   * Passing false removes the found button; nothing happens if no `AnswerButton` matches the
   * prompt kind.
   */
  override fun removeTutorial(tutorial: ChoiceSettings) {
    val item = childList.find {
      it is AnswerButton && it.choice == tutorial.promptKind
    }
    if (item != null) {
      updateItemAndTutorial(item, false)
    }
  }

  override fun isExpandable() = true

  override fun onSearchRequested(): Boolean {
    getLauncher().searchBar.invalidate()
    return true
  }

  override fun isSelectable() = false

  override fun startAssist(): Boolean {
    GoogleAppLauncher.startTextAssist(getLauncher().context)
    return true
  }

  override fun onShown() {
    super.onShown()
    getLauncher().searchBar.setHomeVisible(true)
    getLauncher().searchBar.invalidate()
  }

  override fun unregister() {
    super.unregister()
    getLauncher().feed.widgetNode.removeListener(this)
    getLauncher().shortcutManager.removeListener(this)
    getLauncher().preferences.unregisterOnSharedPreferenceChangeListener(this)
    getLauncher().clockPresenter.removeListener(this)
    getLauncher().atAGlancePresenter.removeListener(this)
    getLauncher().sesameManager.setCallback(null)
  }

  /**
   * With `refresh` false (as in `init`) only the flag is read. With true it is applied to every
   * child, and a relayout is requested when visible.
   */
  fun refreshHideLabels(refresh: Boolean) {
    hideDesktopLabels = getLauncher().preferences.getBoolean(PREF_HIDE_DESKTOP_LABELS, false)
    if (refresh) {
      childList.forEach { it.setHighlighted(hideDesktopLabels) }
      if (isVisible()) {
        homeCallbacks.onLayoutChanged()
      }
    }
  }

  override fun onHidden() {
    super.onHidden()
    getLauncher().searchBar.setHomeVisible(false)
  }

  override fun onItemReplaced(idx: Int, oldItem: ItemInfo?, newItem: ItemInfo?) {
    // index 5 holds the widget item
    if (idx == 5) {
      updateWidgetItem(newItem)
    }
  }

  override fun onTimeChanged(timeMillis: Long) {
    selectClockWidget()
  }

  /** The glance header's weather or calendar changed: the clock entry is built again. */
  override fun onInfoChanged() {
    updateClockItem()
  }

  /**
   * Old and new items are both resubmitted. `updateItem` drops any item no section still claims,
   * so it moves items that are still claimed and removes the rest. The feed's most-used items are
   * added for every position except 6.
   */
  override fun onItemsMoved(position: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>) {
    if (!initialized) return
    super.onItemsMoved(position, oldItems, newItems)
    mostUsedSection.onItemChanged(position)
    recentSection.onItemChanged(position)
    val section = ItemList<ItemInfo>(newItems.size)
    section.addAll(oldItems)
    section.addAll(newItems)
    if (position != 6) {
      section.addAll(getLauncher().feed.mostUsed.getItems())
    }
    submitItems(section)
  }

  /**
   * The position's current feed items plus `newItem` are resubmitted, followed by the most-used
   * items unless the position is 6.
   */
  override fun onItemChanged(position: Int, newItem: ItemInfo) {
    if (!initialized) return
    mostUsedSection.onItemChanged(position)
    recentSection.onItemChanged(position)
    val section = ItemList<ItemInfo>()
    section.addAll(getLauncher().feed.itemsOf(position))
    section.add(newItem)
    if (position != 6) {
      section.addAll(getLauncher().feed.mostUsed.getItems())
    }
    submitItems(section)
  }

  /**
   * The inserted item is not added by itself; it is expected to be among `feed.itemsOf(position)`.
   */
  override fun onItemInserted(position: Int, item: ItemInfo) {
    if (!initialized) return
    mostUsedSection.onItemChanged(position)
    recentSection.onItemChanged(position)
    val section = ItemList<ItemInfo>()
    section.addAll(getLauncher().feed.itemsOf(position))
    if (position != 6) {
      section.addAll(getLauncher().feed.mostUsed.getItems())
    }
    submitItems(section)
  }

  /**
   * Every submit may make the most-used tutorial applicable, so the prompt is requested
   * afterwards.
   */
  fun submitItems(newItems: List<ItemInfo>) {
    updateItems(newItems)
    requestMostUsedTutorial()
  }

  /**
   * A relayout is signalled before the per-item updates, and only when the screen is visible and
   * something moved. Added items are first passed to each section so that `createItemFor` can find
   * them.
   */
  override fun onItemsChanged(removed: List<ItemInfo>, moved: List<ItemInfo>, added: List<ItemInfo>) {
    if (!initialized) return
    val layoutChanged = isVisible() && moved.isNotEmpty()
    if (layoutChanged) {
      homeCallbacks.onLayoutChanged()
    }
    if (added.isNotEmpty()) {
      sectionList.forEach { it.onItemsChanged(added) }
      val section = ItemList<ItemInfo>()
      section.addAll(added)
      section.addAll(getLauncher().feed.mostUsed.getItems())
      submitItems(section)
    }
    // A removed app (kept hidden) leaves its home entry; a changed one is bound again.
    if (moved.isNotEmpty()) submitItems(moved)
    // An item gone from the launcher leaves its home entry.
    removed.forEach { item -> childList.find { it is ItemView && it.getItem() == item }?.let { addOrUpdateItem(it, false) } }
  }

  private fun updateItems(items: List<ItemInfo>) {
    items.forEach(this::updateItem)
  }

  /**
   * Returns true when `childList` changed. The old view is found by a linear scan on `getItem()`.
   * If no match is found, `oldIdx` ends at `childList.size`, but it is not used in that case.
   */
  private fun updateItem(item: ItemInfo): Boolean {
    if (!initialized) return false

    val visible = isVisible()
    var old: ItemView? = null
    var oldIdx = 0
    val newItem: ItemView? = createItemFor(item)

    for (it in childList) {
      if (it is ItemView && it.getItem() == item) {
        old = it
        break
      }
      oldIdx++
    }

    // remove item
    if (newItem == null) {
      if (old == null) return false

      childList.removeAt(oldIdx)
      if (visible) {
        homeCallbacks.onItemRemoved(oldIdx)
      }
      return true
    }

    // The binary search runs while the old view is still in the list, and the result is turned
    // into an insert index by `CollectionUtils.computeInsertIndex`.
    val idxOfNewItem = indexOfItem(newItem, childList)
    var insertIdx = CollectionUtils.computeInsertIndex(idxOfNewItem)

    // insert new item
    if (old == null) {
      childList.add(insertIdx, newItem)
      if (visible) {
        homeCallbacks.onItemInserted(insertIdx)
      }
      return true
    }

    // replace at same location
    if (oldIdx == insertIdx) {
      childList[oldIdx] = newItem
      if (visible) {
        homeCallbacks.onItemChanged(oldIdx)
      }
      return true
    }

    // move new location
    val cmp = itemComparator.compare(old!!, newItem)
    childList.removeAt(oldIdx)
    if (cmp < 0) {
      insertIdx -= 1
    }
    childList.add(insertIdx, newItem)
    if (visible) {
      homeCallbacks.onItemMoved(oldIdx, insertIdx)
    }
    return true
  }

  /**
   * A null item removes the current widget entry, if any. A non-null item must be a
   * `WidgetResizer`, otherwise the cast throws.
   */
  private fun updateWidgetItem(item: ItemInfo?) {
    if (item == null) {
      widgetItem?.let {
        addOrUpdateItem(it, false)
        widgetItem = null
      }
    } else {
      widgetItem = WidgetListItem(getLauncher(), item as WidgetResizer).also {
        addOrUpdateItem(it, true)
      }
    }
  }

  /**
   * Only notifies the callbacks and leaves `childList` as it is; it also skips the visibility
   * check that the other paths make.
   */
  internal fun updateNotificationCard(notification: MediaSessionWidget, remove: Boolean) {
    val index = indexOfItem(notification, childList)
    if (index < 0) return
    if (remove) {
      homeCallbacks.onItemRefresh(index, 2)
    } else {
      homeCallbacks.onItemChanged(index)
    }
  }

  fun updateItemAndTutorial(item: AbstractLauncherItem, notify: Boolean) {
    addOrUpdateItem(item, notify)
    requestMostUsedTutorial()
  }

  /**
   * Rebuilds the list from empty. For each section, an item is skipped if a view for it exists
   * among the children present before that section started, counted by `childCount`. Otherwise it
   * is appended. Tutorials, the widget and the clock are then inserted at their sorted positions.
   */
  private fun loadItems() {
    setChildren(ArrayList())
    sectionList.forEach { section ->
      val childCount = childList.size
      section.items.forEach { item ->
        var idx = 0
        while (idx < childCount) {
          val it = childList[idx]
          if (it is ItemView && it.getItem() == item) {
            break
          }
          idx++
        }
        // Moves on to the section's next item, not out of `loadItems`.
        if (idx != childCount) return@forEach

        val holder: AbstractLauncherItem? = section.getItemFor(item)
        if (holder != null) {
          (notificationManager.wrapWithNotification(holder as AbstractAppItem) as ItemView).apply {
            if (hideDesktopLabels) {
              setHighlighted(true)
            }
            childList.add(this)
          }
        }
      }
    }
    requestMostUsedTutorial()
    getLauncher().sesameManager.tutorials.forEach(this::addTutorial)
    updateWidgetItem(getLauncher().feed.widgetNode.currentItem)
    updateClockItem()
  }

  /**
   * `Collections.binarySearch` requires `list` to be sorted by `itemComparator`; a negative result
   * means the item is not present.
   */
  private fun indexOfItem(item: AbstractLauncherItem, list: List<AbstractLauncherItem>): Int {
    return Collections.binarySearch(list, item, itemComparator)
  }

  /**
   * Returns null when no section claims the item, and `updateItem` then removes any existing view
   * for it.
   */
  private fun createItemFor(item: ItemInfo): ItemView? {
    sectionList.forEach { section ->
      val holder: AbstractLauncherItem? = section.getItemFor(item)
      if (holder != null) {
        return (notificationManager.wrapWithNotification(holder as AbstractAppItem) as ItemView).also {
          if (hideDesktopLabels) {
            it.setHighlighted(true)
          }
        }
      }
    }
    return null
  }

  /**
   * When the clock entry is not in the list, an error is reported, but only if the list is not
   * empty.
   */
  private fun selectClockWidget() {
    childList.forEachIndexed { idx, it ->
      if (it == clockItem) {
        // The clock row is bound again, so it shows the current time, format and zone.
        if (isVisible()) homeCallbacks.onItemChanged(idx)
        return
      }
    }
    if (childList.isNotEmpty()) {
      ErrorReporter.report(RuntimeException("ClockHSI not found, hsiList: $childList"))
    }
  }

  /**
   * Does nothing when there is no widget entry or when it is not in the list.
   */
  fun refreshWidgetItem() {
    val item = widgetItem ?: return
    childList.forEachIndexed { idx, it ->
      if (it == item) {
        homeCallbacks.selectItem(idx)
        return
      }
    }
  }

  /**
   * The current clock is removed before the flag flips, so a rebuilt clock that sorts to another
   * position does not leave the old entry behind.
   */
  fun toggleSwapClockWithWidget() {
    val item = clockItem
    if (item != null) addOrUpdateItem(item, false)
    swapClockWithWidget = !swapClockWithWidget
    getLauncher().preferences.edit {
      putBoolean(PREF_SWAP_CLOCK_WITH_WIDGET, swapClockWithWidget)
    }
    updateClockItem()
  }

  /**
   * A fresh `ClockItem` is built on every call; it replaces the entry that compares equal, or is
   * inserted if there is none.
   */
  fun updateClockItem() {
    val item = ClockItem(getLauncher(), swapClockWithWidget, getLauncher().clockSettings.style)
    updateItemAndTutorial(item, true)
    clockItem = item
  }

  /**
   * Only `ChoiceItem`s are allowed, since the comparator casts to that type. If no equal entry is
   * found, the item is inserted whatever `replace` says; if one is found, it is replaced or
   * removed.
   */
  private fun addOrUpdateItem(item: AbstractLauncherItem, replace: Boolean) {
    if (item !is ChoiceItem) throw RuntimeException()

    val visible = isVisible()
    val idx = indexOfItem(item, childList)

    if (idx < 0) {
      val insertIdx = CollectionUtils.computeInsertIndex(idx)
      childList.add(insertIdx, item)
      if (visible) {
        homeCallbacks.onItemInserted(insertIdx)
      }
    } else {
      if (replace) {
        childList[idx] = item
        if (visible) {
          homeCallbacks.onItemChanged(idx)
        }
      } else {
        childList.removeAt(idx)
        if (visible) {
          homeCallbacks.onItemRemoved(idx)
        }
      }
    }
  }

  /**
   * Only the Google button key is handled; every other key is ignored.
   */
  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
    when (key) {
      PREF_GOOGLE_BUTTON -> {
        setGoogleButton(createGoogleButton())
        getLauncher().searchBar.refresh(this)
      }
    }
  }

  override fun onLayoutChanged(layout: FavoritesLayoutCalculator) {
    super.onLayoutChanged(layout)
    updateClockItem()
  }

  /**
   * The clock row is refreshed on a frame only while the manager reports this screen as current.
   */
  override fun onFrame(frameTimeNanos: Long) {
    if (getManager().isSameScreen(this)) {
      selectClockWidget()
    }
  }

  /**
   * Sorts by the ordinal of `kind` first, then by the difference of `nameComparator`. For example,
   * kinds with ordinals 2 and 5 give -3, so `lhs` comes first. With equal kinds, name values 10
   * and 4 give 6.
   */
  class ItemComparator : Comparator<AbstractLauncherItem> {
    override fun compare(lhs: AbstractLauncherItem, rhs: AbstractLauncherItem): Int {
      val info = lhs as ChoiceItem
      val rhsInfo = rhs as ChoiceItem

      val cmp = info.kind.ordinal - rhsInfo.kind.ordinal
      return if (cmp == 0) {
        val nameCmp = info.nameComparator
        nameCmp - rhsInfo.nameComparator
      } else {
        cmp
      }
    }
  }

  companion object {
    private const val PREF_GOOGLE_BUTTON = "dralalio.launcher.key.GOOGLE_BUTTON"
    const val PREF_SHOW_MOST_USED_TUTORIAL: String = "dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL"
    const val PREF_SWAP_CLOCK_WITH_WIDGET: String = "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET"
    private const val PREF_HIDE_DESKTOP_LABELS = "dralalio.launcher.key.HIDE_DESKTOP_LABELS"
  }

}
