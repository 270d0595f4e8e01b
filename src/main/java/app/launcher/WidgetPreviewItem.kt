/*
 * Shows all of one app's widgets as a single list tile, with the largest provider driving the
 * preview's size and image. Binding sets the preview height at once, then loads the label, count
 * text and images on the IO dispatcher before binding them to the tile. A click creates the only
 * widget directly or opens a page listing every provider.
 */
package app.launcher

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.util.MathUtils
import dralalio.launcher.util.ViewStyler
import dralalio.launcher.util.logError
import dralalio.launcher.widget.WidgetPreviewTile
import app.launcher.ItemViewHolderFactory.ItemViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import kotlin.math.max

internal class WidgetPreviewItem(
    launcher: LauncherCore,
    private val widgetHost: WidgetHost,
    private val appInfo: ApplicationInfo,
    widgets: List<AppWidgetProviderInfo>,
) : AbstractLauncherItem(launcher, 17) {

    private val appName = appInfo.loadLabel(widgetHost.getPackageManager())
    val key = widgetHost.getSectionConfig().extractCategory(appName)
    private val section = AlphabetSection(key)

    /**
     * Sorted so that the first element has the largest minWidth times minHeight area.
     */
    private val widgets = widgets.sortedWith(WidgetAreaComparator)
    /**
     * first() throws if the list passed in is empty, so construction requires at least one
     * provider.
     */
    private val primaryInfo = this.widgets.first()

    override val itemCategory: ItemCategory
        get() = section

    override fun bindView(e: ItemViewHolder) {
        require(e is WidgetPreviewTile)

        val metrics = launcher.layoutCalculator
        val widthPx = primaryInfo.minWidth * metrics.density
        val heightPx = primaryInfo.minHeight * metrics.density
        // max keeps the divisor at least 1, so a zero minWidth gives a finite ratio instead of
        // dividing by zero.
        val heightToWidth = heightPx / max(widthPx, 1f)

        // Setup preview size constraints
        val previewView = e.getPreviewView()
        val minPreviewHeightPx = widgetHost.getMinPreviewHeight()
        val maxPreviewHeightPx = widgetHost.getMaxPreviewHeight()
        // For minWidth 100, minHeight 200 and density 2: heightPx is 400 and the ratio is 2, so
        // 400 * 0.25 * 2 = 200 px before clamping; wide widgets use a factor of 1.
        val previewHeightPx: Int = (heightPx * 0.25 * max(1f, heightToWidth)).toInt()

        ViewStyler.setHeight(previewView, MathUtils.clamp(previewHeightPx, minPreviewHeightPx, maxPreviewHeightPx))

        // Asynchronously load preview images
        val viewRef = WeakReference(e)
        e.clear()
        e.launchJob(
            launcher.launch {
                val previewData = withContext(Dispatchers.IO) {
                    val widgetsCountText = context.resources.getQuantityString(
                        R.plurals.widgets_amount,
                        widgets.size,
                        widgets.size
                    )
                    val previewImage: Drawable? = try {
                        primaryInfo.loadPreviewImage(context, 0) ?: primaryInfo.loadIcon(
                            context,
                            0
                        )
                    } catch (e: Exception) {
                        e.logError()
                        null
                    }
                    val smallIcon =
                        appInfo.loadIcon(widgetHost.getPackageManager())

                    PreviewData(appName, widgetsCountText, previewImage, smallIcon)
                }

                // Skips binding if the coroutine was cancelled while the IO work ran.
                if (isActive) {
                    val viewHolder = viewRef.get() as WidgetPreviewTile?
                    viewHolder?.bind(previewData.title, previewData.subtitle, previewData.preview, previewData.icon)
                }
            })
    }

    override fun onClicked(e: ItemViewHolder, view: View) {
        // A single provider is created directly; several open a page to choose among them.
        if (widgets.size == 1) {
            launcher.widgetManager.requestCreateWidget(primaryInfo)
        } else {
            launcher.screenController.setScreen(
                AppWidgetsPage(launcher, widgets)
            )
        }
    }

    private object WidgetAreaComparator : Comparator<AppWidgetProviderInfo> {
        override fun compare(lhs: AppWidgetProviderInfo, rhs: AppWidgetProviderInfo): Int {
            val l1 = lhs.minWidth * lhs.minHeight
            val l2 = rhs.minWidth * rhs.minHeight
            // Subtracting lhs from rhs puts larger areas first.
            return l2 - l1
        }
    }

    private class PreviewData(
        val title: CharSequence,
        val subtitle: CharSequence,
        val preview: Drawable?,
        val icon: Drawable
    )
}
