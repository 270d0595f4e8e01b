/*
 * Hosts a dialog page as a bottom sheet over a dim background, both added to the host container on
 * construction. The sheet starts hidden and only shows once animateIn is called. Sheet callbacks
 * forward state and slide changes to overridable hooks, and hiding the sheet backs out of the
 * dialog. After the first layout an insets listener keeps the sheet below the system window's top
 * inset, and detach hides the sheet before removing both views.
 */
package dralalio.launcher.dialog

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.core.view.updateLayoutParams

import dralalio.launcher.R
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.AppDispatchers

import com.google.android.material.bottomsheet.BottomSheetBehavior

abstract class SheetDialog<DM : DialogPage>(host: DialogHost, page: DM, override val layoutResId: Int) : LayoutInflatingDialog<DM>(host, page),
    ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Inflated with the container for layout params but not attached; init adds them.
     */
    private val dimBackground = inflater.inflate(R.layout.dimm_background, host.container, false) as DismissView
    private val sheetRoot = inflater.inflate(R.layout.dialog_root_sheet, host.container, false) as ViewGroup
    protected val rootContainer = inflateLayout()
    /**
     * BottomSheetBehavior.from throws unless the inflated view's layout params carry a
     * BottomSheetBehavior.
     */
    private val sheetBehavior = BottomSheetBehavior.from<View>(rootContainer).also {
        it.state = BottomSheetBehavior.STATE_HIDDEN
        it.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                this@SheetDialog.onSheetStateChanged(bottomSheet, newState)
            }

            // For example, a slideOffset of -0.25 gives alpha 0.75, and any offset of 0 or above
            // keeps the background fully opaque.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                this@SheetDialog.onSlide(bottomSheet, slideOffset)
                // Fade the background out while the sheet moves below its collapsed position
                dimBackground.alpha = if (slideOffset < 0f) 1f + slideOffset else 1f
            }
        })
    }

    init {
        host.container.addView(dimBackground)
        host.container.addView(sheetRoot)
        // Transparent until the sheet's first slide callback sets its alpha.
        dimBackground.alpha = 0f
        sheetRoot.setOnClickListener { onBackPressed() }

        rootContainer.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    final override val container: ViewGroup
        get() = sheetRoot

    override fun render() {
    }

    /**
     * super.detach runs first; the views are removed only after the sheet has finished hiding.
     */
    override fun detach() {
        super.detach()
        AppDispatchers.hideSheet(sheetBehavior) {
            host.container.removeView(container)
            host.container.removeView(dimBackground)
        }
    }

    /**
     * Has no effect unless the sheet is hidden; instantly selects expanded, otherwise collapsed.
     */
    fun animateIn(instantly: Boolean = false) {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.state = when (instantly) {
                true -> BottomSheetBehavior.STATE_EXPANDED
                else -> BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    open fun onInsetsApplied() {
    }

    protected open fun onSheetStateChanged(view: View, newState: Int) {
        // Any path that hides the sheet, such as swiping it down, backs out of the dialog.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            onBackPressed()
        }
    }

    protected open fun onSlide(view: View, f: Float) {
    }

    /**
     * Installed once after the first layout; each inset pass sets the top margin to inRect.top
     * plus the system top inset, then calls onInsetsApplied.
     */
    override fun onGlobalLayout() {
        rootContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

        AppDispatchers.setInsetsListener(sheetRoot) { view, insets, _, inRect ->
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = inRect.top + insets.systemWindowInsetTop
            }

            onInsetsApplied()
        }
    }

}
