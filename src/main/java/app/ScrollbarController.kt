package app

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.launcher.TouchInterceptor
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarModel
import dralalio.launcher.scrollbar.ScrollbarView

/**
 * The home activity's list controller: owns the list with its scrollbar (core), drags rows to
 * reorder them on screens that allow it, keeps the list clear of the system bars and blocks the
 * scroll view's touch interception while a row or the scrollbar has the gesture.
 */
class ScrollbarController(
    private val appComponent: LauncherCore,
    private val list: RecyclerView,
    private val scrollView: ScrollbarView,
    scrollbarHandle: ScrollbarHandle,
    private val toolbar: Toolbar,
) : TouchInterceptor {
    private var topInset = 0
    private var bottomInset = 0
    private var bottomBarVisible = false
    private var interceptionBlocked = false

    val core = ScrollbarModel(appComponent, list, scrollView, scrollbarHandle, this)

    /** Moves a dragged row within the current screen; the screen decides whether it may land. */
    private val dragHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        // Drags start only through startDrag, never from a long press, so interception is always
        // blocked first.
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // A row being removed or not yet laid out has no position; such a move is refused.
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
            // The screen refuses moves it does not allow; only an accepted move is shown on the
            // list.
            if (!appComponent.screenController.moveItem(from, to)) return false
            appComponent.screenController.notifyRangeMoved(from, to)
            return true
        }

        // Swipe directions are 0, so no swipe ever reaches this.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Every drag ends here, dropped or cancelled, so the scroll view gets its interception
            // back.
            setTouchInterceptionBlocked(false)
        }
    }).also { it.attachToRecyclerView(list) }

    init {
        // Rows scroll under the inset padding instead of being cut off at its edge.
        list.clipToPadding = false
    }

    fun startDrag(holder: RecyclerView.ViewHolder) {
        // Blocked before the drag starts so the scroll view cannot take the first move events.
        setTouchInterceptionBlocked(true)
        dragHelper.startDrag(holder)
    }

    fun scrollToTop() {
        core.scrollToTop()
    }

    /** While blocked, the scroll view and its scrollbar leave every touch to the list. */
    fun setTouchInterceptionBlocked(blocked: Boolean) {
        interceptionBlocked = blocked
        list.parent?.requestDisallowInterceptTouchEvent(blocked)
        // The scrollbar comes back only if the list can scroll at all.
        scrollView.scrollbarEnabled = !blocked && core.isScrollingEnabled
    }

    override fun setInterceptEnabled(enabled: Boolean) {
        // While a drag holds the block, these requests are ignored so they cannot release it.
        if (!interceptionBlocked) list.parent?.requestDisallowInterceptTouchEvent(!enabled)
    }

    fun focusSearch() {
        toolbar.findViewById<android.view.View>(R.id.toolbar_search_view)?.requestFocus()
    }

    /** The bottom bar takes the height of the toolbar above the bottom inset while it shows. */
    fun setBottomBarVisible(visible: Boolean) {
        bottomBarVisible = visible
        applyPadding()
    }

    fun setInsets(top: Int, bottom: Int) {
        topInset = top
        bottomInset = bottom
        applyPadding()
    }

    private fun applyPadding() {
        // Example: bottom inset 48 and a toolbar 56 high give 104. The toolbar's height is 0 until
        // it is laid out.
        val bottom = bottomInset + if (bottomBarVisible) toolbar.height else 0
        list.setPadding(list.paddingLeft, topInset, list.paddingRight, bottom)
    }

    fun destroy() {
        dragHelper.attachToRecyclerView(null)
        core.detach()
    }
}
