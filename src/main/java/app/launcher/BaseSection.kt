package app.launcher

import android.content.res.Resources
import dralalio.launcher.core.LauncherCore
import kotlinx.coroutines.launch

/**
 * A screen whose list and scrollbar sections are built off the main thread
 * (all apps, app pickers).
 */
abstract class BaseSection(
    launcher: LauncherCore,
    key: ItemKey,
    ids: Array<Int>,
    parent: SessionListener? = null,
) : SessionListener(launcher, key, ids, parent) {

    protected val appComponent: LauncherCore
        get() = getLauncher()

    protected val resources: Resources
        get() = getLauncher().context.resources

    /** The rows as the list shows them; reordering moves them in place. */
    protected val adapterItems: MutableList<AbstractLauncherItem>
        get() = childList

    protected val adapter: ItemViewHolderFactory
        get() = getManager().adapter

    /** Builds the rows and the scrollbar sections and stores them with setChildren/setListeners. */
    abstract suspend fun updateHSIListAndScrollbarAsync()

    /** Rebuilds the list, then shows it when this screen is the current one. */
    override fun onAttached() {
        super.onAttached()
        // The loading flag covers the whole rebuild on the launcher's scope.
        getLauncher().launch {
            getLauncher().dialogs.loadingLive.value = true
            updateHSIListAndScrollbarAsync()
            getLauncher().dialogs.loadingLive.value = false
            // The screen may have been left during the build, so only the current screen reloads.
            if (isManaged) {
                reloadChildren()
            }
        }
    }

    open fun onResume() {
        // Resuming rebuilds the list just as attaching does.
        onAttached()
    }

    /** Whether the screen used the back key itself. */
    open fun onBackPressed(): Boolean = false

    /** Whether a swipe may leave this screen for the home screen. */
    open fun canSwitchAway(): Boolean = true

    /** Moves a row while dragging; false when the rows may not swap. */
    open fun onItemMoved(from: Int, to: Int): Boolean = false

    /** What the toolbar says about the current selection, if the screen selects anything. */
    open fun getSelectionSummary(): CharSequence? = null

    open fun isSelectionEnabled(): Boolean = false

    /** The toolbar's action icon. */
    open fun getHeaderItem(): Icon2? = getIcon()

    /** The first request to sort is taken by the screen; later ones run. */
    open fun consumeInitialSort(): Boolean = false

    /** Redraws the toolbar summary after the selection changed. */
    protected fun notifySelectionChanged() {
        notifyChanged()
    }

    /** Leaves the selection mode: the current screen goes back to home. */
    protected fun dismissSelection() {
        // The selection ends by leaving the screen, not by clearing the chosen rows.
        getManager().showHomeScreen()
    }
}
