/*
 * Wraps the platform widget host under the fixed HOST_ID, so every view it inflates is a
 * LauncherWidgetHostView, and passes each provider change on to its registered listeners. A flag
 * gates startListening, so a call while disabled does nothing until setListeningEnabled(true)
 * starts listening again.
 */
package dralalio.launcher.imported

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import dralalio.launcher.core.LauncherCore
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The launcher's app widget host: makes [LauncherWidgetHostView]s for bound widget ids and tells
 * its listeners when the installed widget providers change.
 */
class WidgetHost(private val core: LauncherCore) : AppWidgetHost(core.context, HOST_ID) {

    interface HostListener {
        fun onProvidersChanged()
    }

    /**
     * Copy-on-write, so onProvidersChanged iterates a snapshot and a listener may add or remove
     * listeners during the callback; addIfAbsent keeps each listener in the list at most once, so
     * it gets one call per change.
     */
    private val listeners = CopyOnWriteArrayList<HostListener>()
    private var listeningEnabled = true

    fun addListener(listener: HostListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: HostListener) {
        listeners.remove(listener)
    }

    /** While disabled, the host does not listen for widget updates. */
    fun setListeningEnabled(enabled: Boolean) {
        listeningEnabled = enabled
        if (enabled) startListening() else stopListening()
    }

    override fun startListening() {
        if (listeningEnabled) super.startListening()
    }

    public override fun clearViews() {
        super.clearViews()
    }

    /**
     * Null when the created view is not a LauncherWidgetHostView.
     */
    fun createWidgetView(context: Context, appWidgetId: Int, info: AppWidgetProviderInfo): LauncherWidgetHostView? =
        createView(context, appWidgetId, info) as? LauncherWidgetHostView

    override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
        LauncherWidgetHostView(core)

    override fun onProvidersChanged() {
        for (listener in listeners) listener.onProvidersChanged()
    }

    companion object {
        const val HOST_ID = 1024
    }
}
