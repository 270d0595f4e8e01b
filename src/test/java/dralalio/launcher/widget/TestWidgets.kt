package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Process
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.imported.LauncherWidgetHostView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Widget providers as an installed app declares them, the host views on screen, and a wait for the launcher's background work. */
object TestWidgets {
    fun provider(packageName: String, label: String): AppWidgetProviderInfo {
        // The test's own uid stands as the owner app's uid.
        val app = ApplicationInfo().apply { this.packageName = packageName; uid = Process.myUid() }
        val receiver = ActivityInfo().apply {
            this.packageName = packageName
            // The class name is the package plus ".Widget", for example test.clock.Widget.
            name = "$packageName.Widget"
            nonLocalizedLabel = label
            applicationInfo = app
        }
        return AppWidgetProviderInfo().apply {
            provider = ComponentName(packageName, receiver.name)
            providerInfo = receiver
            minHeight = 120
        }
    }

    /** Installs [widget]'s app as one whose widgets the launcher may bind. */
    fun install(context: Context, widget: AppWidgetProviderInfo) {
        shadowOf(AppWidgetManager.getInstance(context)).apply {
            // Registered in both the plain and the per-profile listing, so either kind of lookup
            // finds it.
            addInstalledProvider(widget); addInstalledProvidersForProfile(Process.myUserHandle(), widget); setAllowedToBindAppWidgets(true)
        }
    }

    /** Installs [widget]'s app, starts the home screen and adds the widget there; returns the screen once its host view shows. */
    fun homeWith(widget: AppWidgetProviderInfo): View {
        val context = RuntimeEnvironment.getApplication()
        install(context, widget)
        val root = StartExample.startHome("Calculator")
        LauncherApplication.getOrCreateLauncherComponent(context).widgetManager.requestCreateWidget(widget, configure = false)
        // Fails here rather than later if the host view never appears.
        check(Ui.waitFor(root) { hostViews(root).isNotEmpty() }) { "no widget on home" }
        return root
    }

    /** Runs the main looper until [done] holds (background IO posts back to it), at most 5 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        // A wall-clock deadline of 5 s. The 50 ms sleeps let background threads post back to the
        // looper.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(50)
        }
        // One last check after the deadline counts a result that landed during the final sleep.
        return done()
    }

    /** The widget host views under [view]. */
    fun hostViews(view: View): List<LauncherWidgetHostView> = when (view) {
        is LauncherWidgetHostView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { hostViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
