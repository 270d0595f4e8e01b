/*
 * Hosts one widget item's host view inside the tile's FrameLayout and keeps the view's size in
 * step with the item. No host view is built until the runnable posted from init sets attached, and
 * that run binds any item stored before it. setWidgetItem builds a new host view only when the
 * widget id changes. refreshWidget rebuilds the view, and resizeWidget forces a size update.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.launcher.ErrorReporter
import common.ItemStateManager
import app.launcher.ItemViewHolderFactory
import app.launcher.WidgetResizer
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.imported.LauncherWidgetHostView

/**
 * An [ItemViewHolderFactory.ItemViewHolder] that hosts a [LauncherWidgetHostView]
 */
class WidgetTileBinder(core: LauncherCore, stateManager: ItemStateManager, view: View)
    : ItemViewHolderFactory.ItemViewHolder(core, stateManager, view) {

    private var widgetItem: WidgetResizer? = null
    private var widgetView: LauncherWidgetHostView? = null
    private var attached = false
    private var lastResizeMode: Int? = null

    init {
        // Items set before this runnable runs are only stored, and their host view is built here.
        view.post {
            if (!attached) {
                attached = true
                widgetItem?.let { rebindWidget(it) }
            }
        }
    }

    private fun updateWidgetView(widgetItem: WidgetResizer, widgetView: LauncherWidgetHostView,
            forceUpdate: Boolean) {
        // Sizing waits for attached, but the resize mode is recorded anyway. The size is forced on
        // request, on the first call (last mode null), or when the mode changed.
        if (attached) {
            widgetItem.updateWidgetSize(itemView, widgetView,
                forceUpdate || (lastResizeMode == null || widgetItem.resizeMode != lastResizeMode))
        }
        lastResizeMode = widgetItem.resizeMode
    }

    private fun rebindWidget(widgetItem: WidgetResizer) {
        widgetView?.let { (itemView as FrameLayout).removeView(it) }

        // A null view from createWidgetView leaves widgetView null, so later size calls do
        // nothing.
        widgetView = core.widgetManager.createWidgetView(widgetItem, this)?.apply {
            updateWidgetView(widgetItem, this, true)
            (parent as? ViewGroup)?.removeView(this)
            // A failed add is reported rather than thrown.
            try {
                (itemView as ViewGroup).addView(this)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
    }

    fun setWidgetItem(widgetItem: WidgetResizer) {
        // With the same id, the existing host view is kept and only resized below.
        if (this.widgetItem?.widgetId != widgetItem.widgetId) {
            this.widgetItem = widgetItem
            if (attached) {
                rebindWidget(widgetItem)
            }
        }

        // After this update lastResizeMode equals resizeMode, so the following update does not force
        // a resize.
        if (lastResizeMode == null || lastResizeMode != widgetItem.resizeMode) {
            widgetView?.let { updateWidgetView(widgetItem, it, false) }
        }

        if (attached) {
            widgetView?.let {
                updateWidgetView(widgetItem, it, false)
            }
        }
    }

    /** Applies the widget item's current size to the shown widget view. */
    fun resizeWidget() {
        val widgetItem = widgetItem ?: return
        widgetView?.let { updateWidgetView(widgetItem, it, true) }
    }

    fun refreshWidget() {
        if (!attached) {
            return
        }

        val widgetItem = widgetItem
        if (widgetItem != null) {
            rebindWidget(widgetItem)
        }
    }

    override fun toString(): String {
        return "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=${widgetItem})"
    }

    override fun isSelectable(): Boolean {
        return true
    }
}
