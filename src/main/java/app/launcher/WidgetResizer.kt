/*
 * Holds an app widget's size on the launcher and applies it to the views that host it.
 * Construction binds the width percent, minimum width, flags and resize mode from the source.
 * applyProviderInfo then sets the resize minimums from the provider. updateWidgetSize works out
 * the pixel width from the container and the percent, sets the container margins, and posts the
 * size in dp to the host view. sizeApplied keeps that result until updateMinWidth clears it or a
 * caller passes force.
 */
package app.launcher

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat as ContextColors
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.util.ComponentUserKey
import dralalio.launcher.util.DimensionChecks
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.reportError

/**
 * The item can't be launched: isSupported is false and open throws.
 */
class WidgetResizer(hostProvider: AppComponent, widgetInfo: WidgetSizeSource) :
    ItemInfo(
        hostProvider,
        PackageUserKey(hostProvider, widgetInfo.packageName, widgetInfo.user),
        ItemInfoId(widgetInfo.id, 1)
    ) {

    val componentKey = ComponentUserKey(helper, widgetInfo.className)
    var widgetId = widgetInfo.widgetId
    private var widthPercent = 0
    private var minWidth = 0
    private var sizeApplied = false
    var flags = 0
    private var minResizeWidth = 0
    var launchIntent: Intent? = null
    var savedState = 0
    var minHeight: Int = 0
        private set
    var heightPx = 0
        private set
    private var minResizeHeight = 0
    private var widthPx = 0
    var resizeMode = 0

    init {
        bindWidgetInfo(widgetInfo)
    }

    /**
     * The raw value becomes the floor used by clampHeight, while the stored height is raised to at
     * least minWidth; for example, 120 with minWidth 250 gives heightPx 250.
     */
    fun updateHeight(heightPx: Int) {
        minResizeHeight = heightPx
        this.heightPx = heightPx.coerceAtLeast(minWidth)
    }

    fun bindWidgetInfo(widgetInfo: WidgetSizeSource) {
        // Binding data from a different widget throws IllegalArgumentException, so rebinding only
        // refreshes this same widget.
        require(widgetInfo.widgetId == this.widgetId) { "Widget id doesn't match" }
        widthPercent = widgetInfo.widthPercent
        // Converts dp to pixels and truncates; 100 dp at density 2.5 gives 250.
        minWidth = (widgetInfo.minWidthDp * density).toInt()
        flags = widgetInfo.flags
        resizeMode = widgetInfo.resizeMode
        bind(
			widgetInfo.id,
			widgetInfo.title,
			widgetInfo.className,
			null,
			0,
			ItemCategory.categoryValue,
			0,
			0
		)
    }

    /**
     * Clearing sizeApplied makes the next updateWidgetSize call recompute, even without force.
     */
    fun updateMinWidth(minWidth: Int) {
        this.minWidth = minWidth
        heightPx = minWidth
        sizeApplied = false
    }

    override fun preparePreview(): Drawable =
        WidgetPlaceholderDrawable(
            context,
            context.getDrawable(R.drawable.ic_outline_widgets_24px),
            ContextColors.getColor(context, R.color.white),
            ContextColors.getColor(context, R.color.niagara_mid_blue)
        )

    override val isSupported: Boolean
        get() = false

    fun clearFlags() {
        flags = 0
    }

    /**
     * True only when every bit of flag is set; a flag of 0 always matches.
     */
    fun hasFlag(flag: Int): Boolean = (flags and flag) == flag

    fun setFlag(bit: Int, enabled: Boolean) {
        flags = if (enabled) {
            flags or bit
        } else {
            // Clears only the given bit and leaves the others as they are.
            flags and bit.inv()
        }
    }

    fun hasNoFlags(): Boolean {
        return flags == 0
    }

    override fun open(core: LauncherCore, view: View?, options: AbstractLauncherItem?, bundle: Bundle?) {
        throw UnsupportedOperationException()
    }

    /**
     * The lower bound is whatever the last updateHeight call stored, so this depends on
     * applyProviderInfo or updateHeight having run first.
     */
    fun clampHeight(height: Int) = DimensionChecks.coerceIn(
        height,
        minResizeHeight,
        context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
    )

    fun applyProviderInfo(info: AppWidgetProviderInfo) {
        val res = context.resources
        // The provider's minimum is raised to the launcher's own floor.
        minResizeWidth = info.minResizeWidth.coerceAtLeast(
            res.getDimensionPixelSize(R.dimen.widget_min_resize_width)
        )
        // The provider's minimum height is clamped into the launcher's range before it becomes
        // both the floor and the current height.
        updateHeight(
            DimensionChecks.coerceIn(
                info.minResizeHeight,
                res.getDimensionPixelSize(R.dimen.widget_min_resize_height),
                res.getDimensionPixelSize(R.dimen.widget_max_resize_height)
            )
        )

        minHeight = info.minHeight
    }

    fun persistSize() {
        // Stored in dp and truncated; 300 px at density 2 is saved as 150.
        host.dataBase.widgetDao().setWidgetSize(
            record.id,
            (heightPx / density).toInt()
        )
    }

    fun updateWidgetSize(
        containerView: View,
        hostView: AppWidgetHostView,
        force: Boolean
    ) {
        if (sizeApplied && !force) {
            return
        }

        // A width of 0 or less is reported and the call returns here, so the check below is not
        // reached for this case.
        if (containerView.width <= 0) {
            reportError(RuntimeException("Root view width is zero. Aborting updating widget size"))
            return
        }

        // Throws IllegalStateException if the resize minimums or the height are still 0, as they
        // are until applyProviderInfo or updateHeight has run.
        check(
            minResizeWidth > 0 &&
                    minResizeHeight > 0 &&
                    containerView.width > 0 &&
                    heightPx > 0
        ) {
            "At least one widget dimension is invalid (<= 0): " +
                    "containerWidth=${containerView.width}, " +
                    "minResizeWidth=$minResizeWidth, " +
                    "minResizeHeight=$minResizeHeight, " +
                    "height=$heightPx"
        }

        val params = containerView.layoutParams as ViewGroup.MarginLayoutParams
        // Adding the current margins back gives the full width before the new margins replace
        // them.
        val containerWidth =
            containerView.width + params.marginStart + params.marginEnd

        // Mode 0 keeps the tile margins, mode 1 uses no margins
        val margins = context.resources.run {
            when (resizeMode) {
                0 -> {
                    getDimensionPixelSize(R.dimen.tile_horizontalMargin) to getDimensionPixelSize(R.dimen.tile_horizontalMargin)
                }
                1 -> {
                    0 to 0
                }
                else -> throw SwitchCaseException(resizeMode)
            }
        }
        params.marginStart = margins.first
        params.marginEnd = margins.second
        containerView.layoutParams = params

        // For example, a container width of 1080, margins of 16 each and padding of 48 give 1000.
        val maxWidth = containerWidth - margins.first - margins.second - host.layoutCalculator.getWidgetPaddingTotal()

        // With widthPercent 50 and maxWidth 1000 this is 500; with minResizeWidth 600 it becomes
        // 600. The floor itself is capped at maxWidth.
        widthPx = (widthPercent / 100f * maxWidth).toInt().coerceAtLeast(minResizeWidth.coerceAtMost(maxWidth))

        // Posted to the current thread's looper, so the widget receives the dp size after this
        // method returns.
        Handler().post(
            SizeUpdateTask(hostView, (widthPx / density).toInt(), (heightPx / density).toInt())
        )
        sizeApplied = true

        hostView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
    }

    private val density: Float
        get() = context.resources.displayMetrics.density

    private class SizeUpdateTask(
        private val view: AppWidgetHostView,
        private val width: Int,
        private val height: Int
    ) : Runnable {
        override fun run() {
            // The same width and height are passed as both the minimum and the maximum size.
            view.updateAppWidgetSize(null, width, height, width, height)
        }
    }
}
