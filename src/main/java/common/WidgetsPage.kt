package common

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.PackageManager
import app.launcher.AbstractLauncherItem
import app.launcher.ItemKey
import app.launcher.LabelProcessor
import app.launcher.SessionListener
import app.launcher.WidgetHost
import app.launcher.WidgetPreviewItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import java.util.Locale

/**
 * The list of installed widget providers, one preview tile per app (all profiles), by app name.
 * A tile with one widget adds it; a tile with several opens [app.launcher.AppWidgetsPage].
 */
open class WidgetsPage(private val core: LauncherCore, private val widgets: List<AppWidgetProviderInfo>? = null) :
    SessionListener(core, ItemKey.NONE, emptyArray(), null), WidgetHost {

    /**
     * Declared above init, so it is set before setChildren runs.
     */
    private val labels = LabelProcessor(core)

    init {
        setChildren(createItems())
    }

    /** One tile per given widget, or without widgets given, one per app that offers widgets. */
    private fun createItems(): List<AbstractLauncherItem> =
        widgets?.map { WidgetPreviewItem(core, this, it.providerInfo.applicationInfo, listOf(it)) } ?: core.widgetManager.getAllProviders()
            .groupBy { it.provider.packageName to it.profile }
            .map { (_, widgets) -> WidgetPreviewItem(core, this, widgets.first().providerInfo.applicationInfo, widgets) }
            .sortedBy { it.key }

    override fun getPackageManager(): PackageManager = core.context.packageManager

    override fun getSectionConfig(): WidgetHost.SectionConfig = WidgetHost.SectionConfig { label ->
        labels.process(label).take(1).uppercase(Locale.getDefault())
    }

    override fun getMinPreviewHeight(): Int =
        core.context.resources.getDimensionPixelSize(R.dimen.widget_min_resize_height)

    override fun getMaxPreviewHeight(): Int =
        core.context.resources.getDimensionPixelSize(R.dimen.widget_preview_max_height)

    companion object {
        /** Opens the widget list on the home screen; false when the screen could not be shown. */
        fun isSupported(core: LauncherCore): Boolean = core.screenController.setScreen(WidgetsPage(core))

    }
}
