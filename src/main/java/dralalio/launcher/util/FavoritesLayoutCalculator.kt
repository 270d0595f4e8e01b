/*
 * Derives the favorites screen's pixel geometry from the container height, the stored window
 * insets, the theme's action bar size and dimension resources. updateLayout is the entry point. It
 * stores the height and reloads the toolbar height and bottom padding. It then derives
 * estimatedTopPadding and scales computeContentTopPadding by a stored fraction. Finally it
 * notifies every listener. updateInsets only stores new insets, so a caller that gets true must
 * run updateLayout again. savePaddingPercentage writes the fraction that the next updateLayout
 * reads back.
 */
package dralalio.launcher.util

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.WindowInsets
import androidx.annotation.Px
import androidx.core.content.edit
import dralalio.launcher.R
import kotlin.math.roundToInt

class FavoritesLayoutCalculator(
    private val context: Context,
    private val preferences: SharedPreferences
) {
    /**
     * updateLayout iterates over a copy, so a listener may add or remove listeners during
     * onLayoutChanged without a ConcurrentModificationException.
     */
    private val listeners = mutableListOf<LayoutListener>()

    @Px
    val toolbarBoxMarginVertical: Int

    @Px
    val density = getDensity(context)

    private var windowInsets: WindowInsets? = null

    @Px
    var containerHeight: Int = 0
        private set

    @Px
    var toolbarHeight: Int = 0
        private set
    var bottomPadding: Int = 0
        private set
    var estimatedTopPadding: Int = 0
        private set
    var scrollOffset = 0

    /**
     * Set by updateLayout, and savePaddingPercentage turns it back into a fraction of
     * computeContentTopPadding.
     */
    @Px
    var favoritesTopPadding: Int = 0

    init {
        toolbarBoxMarginVertical = context.resources.getDimensionPixelSize(R.dimen.toolbar_box_margin_vertical)
    }

    @Px
    private fun getAvailableHeight(): Int {
        return getAvailableContentHeight() - toolbarHeight
    }

    @Px
    private fun loadBottomPadding(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.bottom_padding)
    }

    @Px
    private fun computeFavoritesTopPadding(): Int {
        // It reads toolbarHeight, so updateLayout must load that first. With an available height
        // of 2000 and a density of 2, (2000 - 1000 + 400) / 2 = 700, which is then raised to at
        // least toolbarHeight.
        val spaceAboveContent = (getAvailableContentHeight() - 500 * density + getAvailableContentHeight() * 0.2f) / 2f
        return spaceAboveContent.roundToInt().coerceAtLeast(toolbarHeight)
    }

    @Px
    private fun loadActionBarSize(): Int {
        // The TypedArray must be recycled, so the size is read before recycle. A theme without
        // actionBarSize yields 0.
        context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
            .apply {
                val size = getDimension(0, 0f).toInt()
                recycle()
                return size
            }
    }

    fun computeScrollOffset(position: Int): Int {
        // max is at least 0 and min is half of it, so min never exceeds max. With an available
        // height of 1000 and a toolbar of 100, the range is 450..900, and position 3 with 200 px
        // sections gives 600.
        val maxScrollOffset = (getAvailableContentHeight() - toolbarHeight).coerceAtLeast(0)
        val minScrollOffset = (maxScrollOffset / 2f).toInt()
        val scrollbarSectionSize = context.resources.getDimension(R.dimen.scrollbar_section_size)

        if (maxScrollOffset < minScrollOffset) {
            throw ArithmeticException("max ($maxScrollOffset) < min ($minScrollOffset)")
        }
        return (position * scrollbarSectionSize)
            .toInt()
            .coerceIn(minScrollOffset, maxScrollOffset)
    }

    /** Height of a scrollbar track of the given number of sections; it fits below the content top. */
    fun computeSectionHeight(sectionCount: Int): Float {
        val sectionSize = context.resources.getDimension(R.dimen.scrollbar_section_size)
        // Clamped to 0, so before layout or with oversized insets the track height is 0 rather
        // than negative.
        val room = (getUsableHeight() - getContentTopOffset()).coerceAtLeast(0)
        return (sectionCount * sectionSize).coerceAtMost(room.toFloat())
    }

    @Px
    fun getUsableHeight(): Int {
        return containerHeight - getBottomInset()
    }

    @Px
    fun getSystemGestureBottomInset(): Int {
        // systemGestureInsets exists only from API 29. Older devices, or no insets stored yet,
        // give 0.
        return if (SdkLevels.hasApi29) {
            windowInsets?.systemGestureInsets?.bottom
        } else {
            null
        } ?: 0
    }

    @Px
    fun getScaledCellWidth(): Int {
        // Truncates, for example estimatedTopPadding 700 gives 770.
        return (estimatedTopPadding * 1.1f).toInt()
    }

    fun updateInsets(insets: WindowInsets): Boolean {
        // API 28 and later compare the whole WindowInsets. Earlier levels compare only the top and
        // bottom system window insets, so side-only changes return false.
        if (SdkLevels.hasApi28) {
            if (insets == windowInsets) {
                return false
            }
        } else {
            if (insets.systemWindowInsetTop == windowInsets?.systemWindowInsetTop &&
                insets.systemWindowInsetBottom == windowInsets?.systemWindowInsetBottom
            ) {
                return false
            }
        }

        windowInsets = insets
        return true
    }

    @Px
    fun getWidgetPaddingTotal(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.widget_padding) * 2
    }

    @Px
    fun getClampedAvailableHeight(): Int {
        // With a density of 2, the result lies in 160..1000 px.
        val minHeight = (80 * density).toInt()
        val availableHeight = getAvailableHeight()
        val maxHeight = (500 * density).toInt()
        if (maxHeight < minHeight) {
            throw ArithmeticException("max ($maxHeight) < min ($minHeight)")
        }
        return availableHeight.coerceIn(minHeight, maxHeight)
    }

    @Px
    fun getContentTopOffset(): Int {
        return toolbarHeight + getTopInset()
    }

    /**
     * Places an item of the given height around [centerY], keeping it below the toolbar
     * and above the bottom inset.
     */
    @Px
    fun computeItemTop(@Px centerY: Int, @Px itemHeight: Int): Int {
        // Example: top inset 50, toolbar 100, estimatedTopPadding 700, container 2000, bottom
        // inset 40. Then minTop is 150, preferredMinTop is 750 and maxBottom is 1960. An item with
        // centerY 600 and height 200 starts at 500, is raised only as far as centerY (600), and
        // ends at 800, inside maxBottom.
        val minTop = getTopInset() + toolbarHeight
        val maxBottom = containerHeight - getBottomInset()
        val preferredMinTop = (getTopInset() + estimatedTopPadding).coerceAtLeast(minTop)
        var top = centerY - (itemHeight / 2f).toInt()
        if (top < preferredMinTop) {
            top = preferredMinTop.coerceAtMost(centerY).coerceAtLeast(minTop)
        }
        // The bottom limit wins over the preferred top, but the top never goes above minTop.
        return if (top + itemHeight > maxBottom) (maxBottom - itemHeight).coerceAtLeast(minTop) else top
    }

    @Px
    fun getToolbarTotalHeight(): Int {
        // Unlike toolbarHeight, this adds the toolbar padding resource to the action bar size.
        return loadActionBarSize() + context.resources.getDimension(R.dimen.toolbar_padding_size).toInt()
    }

    @Px
    fun getAvailableContentHeight(): Int {
        return containerHeight - getTopInset() - getBottomInset()
    }

    fun getScaledWidgetMinSize(providerInfo: AppWidgetProviderInfo): Point {
        // Multiplies the provider's minimum size by density and truncates it.
        return Point(
            (providerInfo.minWidth * density).toInt(),
            (density * providerInfo.minHeight).toInt()
        )
    }

    fun addListener(listener: LayoutListener, notifyNow: Boolean) {
        listeners.add(listener)

        if (notifyNow) {
            // Gives a new listener the current state at once. Adding the same listener twice
            // notifies it twice.
            listener.onLayoutChanged(this)
        }
    }

    fun removeListener(listener: LayoutListener) {
        listeners.remove(listener)
    }

    @Px
    fun computeContentTopPadding(): Int {
        // Keeps estimatedTopPadding inside the resource range.
        val min = context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_min)
        val max = context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_max)
        if (max < min) {
            throw ArithmeticException("max ($max) < min ($min)")
        }
        return estimatedTopPadding.coerceIn(min, max)
    }

    fun updateLayout(@Px height: Int) {
        containerHeight = height
        toolbarHeight = loadActionBarSize()
        // computeContentTopPadding, computeItemTop and getScaledCellWidth all read
        // estimatedTopPadding, so it must be set before those run.
        estimatedTopPadding = computeFavoritesTopPadding()
        bottomPadding = loadBottomPadding()
        // The default fraction 1 keeps the base padding. A base of 300 with a stored 0.5 gives
        // 150, which is then clamped by clampCustomTopPadding.
        favoritesTopPadding = (
            computeContentTopPadding() * preferences.getFloat(
                "dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE",
                1f
            )
        ).roundToInt()
            .let {
                clampCustomTopPadding(it)
            }

        ArrayList(listeners).forEach {
            it.onLayoutChanged(this)
        }
    }

    fun computeCenteredPosition(@Px rightEdge: Int, @Px bottomEdge: Int, @Px dropSizePx: Int): Int {
        // Averages the scaled cell width with the lowest start that leaves room for the drop.
        // Example: cell 770, container 2000, bottom padding 100, drop 300 gives 1185. With
        // bottomEdge 1400 that overflows, so the result is max(rightEdge, 1100).
        val centered = ((getScaledCellWidth() + (containerHeight - bottomPadding - dropSizePx)) / 2)
            .coerceAtLeast(rightEdge)

        if ((centered + dropSizePx) > bottomEdge) {
            return rightEdge.coerceAtLeast(bottomEdge - dropSizePx)
        }
        return centered
    }

    @Px
    fun clampWidgetHeight(heightPx: Int): Int {
        val virtualCellHeight = context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)
        // A height above one virtual cell is raised to at least two cells. For example, with a
        // cell of 100, 150 becomes 200.
        return if (heightPx > virtualCellHeight) {
            heightPx.coerceAtLeast(virtualCellHeight * 2)
        } else {
            heightPx.coerceAtLeast(
                context.resources.getDimensionPixelSize(R.dimen.widget_min_initial_height)
            )
        }
    }

    fun savePaddingPercentage() {
        // This reverses the scaling in updateLayout, so the next layout reproduces
        // favoritesTopPadding unless clamping changes it.
        val percentage = favoritesTopPadding / computeContentTopPadding().toFloat()
        preferences.edit {
            putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", percentage)
        }
    }

    @Px
    fun getTopInset(): Int {
        return windowInsets?.systemWindowInsetTop ?: 0
    }

    @Px
    fun getBottomInset(): Int {
        return windowInsets?.systemWindowInsetBottom ?: 0
    }

    @Px
    fun getMaxBottomInset(): Int {
        // Counts the gesture area even when the system window bottom inset is smaller.
        return maxOf(getBottomInset(), getSystemGestureBottomInset())
    }

    fun clampCustomTopPadding(@Px value: Int): Int {
        // Max is limited to the height between the top inset and the larger bottom inset. When the
        // container is shorter than its insets, both bounds become that negative value.
        val maxTopPadding = context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max)
            .coerceAtMost(containerHeight - getMaxBottomInset() - getTopInset())
        // Min is capped at max, so the range check cannot fail. A gesture inset above max pins the
        // result to max.
        val minTopPadding = context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_min)
            .coerceAtLeast(getSystemGestureTopInset())
            .coerceAtMost(maxTopPadding)
        if (maxTopPadding < minTopPadding) {
            throw ArithmeticException("max ($maxTopPadding) < min ($minTopPadding)")
        }
        return value.coerceIn(minTopPadding, maxTopPadding)
    }

    @Px
    fun getSystemGestureTopInset(): Int {
        return if (SdkLevels.hasApi29) {
            // Same API 29 rule as the bottom gesture inset.
            windowInsets?.systemGestureInsets?.top
        } else {
            null
        } ?: 0
    }

    /**
     * Called after each updateLayout, and on addListener when notifyNow is true.
     */
    interface LayoutListener {
        fun onLayoutChanged(calculator: FavoritesLayoutCalculator)
    }

    companion object {
        fun getScaledDensity(context: Context): Float {
            // scaledDensity includes the user's font scale, while density does not.
            return context.resources.displayMetrics.scaledDensity
        }

        fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }
    }
}
