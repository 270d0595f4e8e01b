package dralalio.launcher.scrollbar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AbstractLauncherItem
import app.launcher.TouchInterceptor
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.FavoritesLayoutCalculator

/**
 * The home activity's list with its scrollbar: the RecyclerView shows the current screen's rows
 * (ScreenController's adapter), and the Scrollbar2 overlay of the ScrollbarView follows the
 * screen's sections and the layout.
 */
class ScrollbarModel(
    private val core: LauncherCore,
    private val list: RecyclerView,
    private val view: ScrollbarView,
    private val handle: ScrollbarHandle,
    touchInterceptor: TouchInterceptor,
) : FavoritesLayoutCalculator.LayoutListener {
    private val scrollbar = Scrollbar2(core, view, handle, list, touchInterceptor)

    /** False stops the list from scrolling (and the scrollbar from dragging it). */
    var isScrollingEnabled = true
        set(value) {
            field = value
            view.scrollbarEnabled = value
            // A scroll that is already running is stopped as well.
            if (!value) list.stopScroll()
        }

    init {
        list.layoutManager = object : LinearLayoutManager(view.context) {
            // isScrollingEnabled is read on every check, so the setter takes effect without a new
            // layout manager.
            override fun canScrollVertically() = isScrollingEnabled && super.canScrollVertically()
        }
        // The pool and adapter come from the shared ScreenController. detach lets go of the
        // adapter again.
        list.setRecycledViewPool(core.screenController.pool)
        list.adapter = core.screenController.adapter
        list.edgeEffectFactory = view.createEdgeEffectFactory()
        view.scrollbar = scrollbar
        // The scrollbar's handle shows while the list scrolls.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Dragging and settling both count as scrolling; only IDLE ends it.
                scrollbar.updateScrolling(newState != RecyclerView.SCROLL_STATE_IDLE)
            }
        })
        // attach hands the current sections to the new scrollbar at once.
        core.scrollbarController.attach(scrollbar)
    }

    /** The current screen's rows changed: the scrollbar takes its sections again. */
    fun updateAppList(items: List<AbstractLauncherItem>) {
        core.scrollbarController.notifyChanged(items)
    }

    /** While a screen builds its rows, the scrollbar takes no touches. */
    fun setLoading(loading: Boolean) {
        // Touches are allowed only when not loading and scrolling is enabled.
        view.scrollbarEnabled = !loading && isScrollingEnabled
    }

    fun setColors(background: Int, foreground: Int) {
        handle.setColors(background, foreground)
    }

    fun smoothScrollToTop() {
        scrollbar.smoothScrollToTop()
    }

    fun scrollToTop() {
        // Stops a running fling first so it does not carry the list away from the top.
        list.stopScroll()
        scrollbar.scrollToPosition(0)
    }

    fun scrollToPosition(position: Int) {
        scrollbar.scrollToPosition(position)
    }

    fun cancelRecyclerViewScroll() {
        list.stopScroll()
    }

    override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {
        scrollbar.onLayoutChanged(calculator)
    }

    /** The activity goes away: the shared scrollbar controller lets go of this overlay. */
    fun detach() {
        // The controller lets go of this scrollbar first, so it sends no more sections to it. Then
        // the view and the list are unhooked.
        core.scrollbarController.attach(null)
        view.scrollbar = null
        list.adapter = null
    }
}
