package dralalio.launcher.scrollbar

import app.launcher.AbstractLauncherItem
import app.launcher.ItemKey
import app.launcher.ScreenController
import dralalio.launcher.core.LauncherCore

/**
 * Links the scrollbar on screen to the current screen's sections: hands it the sections, scrolls
 * the list to a picked section and knows whether the scrollbar is being dragged.
 */
class ScrollbarController(
  private val core: LauncherCore,
  private val screens: ScreenController,
  @Suppress("UNUSED_PARAMETER") themes: Any,
) {
  private var scrollbar: Scrollbar2? = null
  private var dragging = false
  /** "Hide the alphabet" on the home screen, as stored; the toggle sets it from then on. */
  private var hiddenInHome = core.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false)

  /** The scrollbar of the home activity's list; null when the activity goes away. */
  fun attach(scrollbar: Scrollbar2?) {
    this.scrollbar = scrollbar
    // Null only clears the field. A new scrollbar gets the current sections at once.
    scrollbar?.setSections(currentSections())
  }

  private fun currentSections(): List<Scrollbar.ScrollListener> {
    val screen = screens.screen
    // Screens other than home offer their own sections.
    if (screen.getKey() != ItemKey.HOME) return screen.listeners
    // On the home screen the scrollbar offers the letters of the list of all apps.
    return if (hiddenInHome) emptyList() else screens.allAppsScreen.listeners
  }

  fun setSelectedSection(scrollbar: Scrollbar2, section: Scrollbar.ScrollListener) {
    scrollbar.scrollToSection(section)
  }

  /** A press on the scrollbar of the home screen opens the list of all apps, where it jumps. */
  fun updatePressState(scrollbar: Scrollbar2, pressed: Boolean, sectionIndex: Int) {
    dragging = pressed
    // Only a press opens the list of all apps. A release only clears dragging.
    if (pressed && screens.screen.getKey() == ItemKey.HOME) screens.showAllAppsScreen()
  }

  fun isDragging(): Boolean = dragging

  /** The section of the menu rows at the end of the app list: they stand outside the letters. */
  val menuCategory: ItemCategory
    get() = ItemCategory.defaultCategory()

  /** Ends a drag at once, without animation. */
  fun reset() {
    scrollbar?.endTouch(false)
    dragging = false
  }

  fun setHiddenInHome(hidden: Boolean) {
    hiddenInHome = hidden
    // Resends the sections so the home scrollbar's letters appear or vanish at once.
    scrollbar?.setSections(currentSections())
  }

  /** The current screen's list changed; its sections go to the scrollbar. */
  fun notifyChanged(children: List<AbstractLauncherItem>) {
    // Reference identity (!==) decides, not content. Changes to lists other than the current
    // screen's or the all-apps list are ignored.
    if (screens.screen.getChildren() !== children && screens.allAppsScreen.getChildren() !== children) return
    scrollbar?.setSections(currentSections())
  }
}
