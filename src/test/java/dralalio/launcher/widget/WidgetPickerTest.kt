package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.ContextWrapper
import android.os.Process
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.WidgetResizer
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetPickerTest {


    /** The screens from [screen] down to the one that lists [key], or null. */
    private fun pathTo(screen: PreferenceScreen, key: String): List<PreferenceScreen>? {
        if (screen.indexOf(key) >= 0) return listOf(screen)
        return (0 until screen.size()).map { screen[it] }.filterIsInstance<PreferenceScreen>()
            .firstNotNullOfOrNull { sub -> pathTo(sub, key)?.let { listOf(screen) + it } }
    }

    /** Taps the settings row at [position] of the shown screen. */
    private fun tapRow(recycler: RecyclerView, position: Int) {
        recycler.scrollToPosition(position)
        Ui.layout(recycler)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Ui.idle(null, 300)
    }

    @Test
    fun aTapOnAWidgetInThePickerPutsItOnHome() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        shadowOf(AppWidgetManager.getInstance(context)).apply {
            addInstalledProvider(clock); addInstalledProvidersForProfile(Process.myUserHandle(), clock); setAllowedToBindAppWidgets(true)
        }
        val root = StartExample.startHome("Calculator")

        // Settings ▸ ... ▸ Add widget, row by row.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Ui.idle(null, 300)
        val recycler = settings.findViewById<RecyclerView>(R.id.settings_recycler)
        val adapter = recycler.adapter as PreferencesAdapter
        val path = pathTo(adapter.currentScreen, "key_widgets")!!
        for (next in path.drop(1)) tapRow(recycler, (0 until adapter.currentScreen.size()).first { adapter.currentScreen[it] === next })
        tapRow(recycler, adapter.currentScreen.indexOf("key_widgets"))

        // The picker shows on the home screen; a tap on the clock's tile adds it.
        Ui.click(root, "test.clock")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        assertTrue(Ui.waitFor(root) { core.feed.widgetNode.currentItem != null })
        val widget = core.feed.widgetNode.currentItem as WidgetResizer
        assertEquals(clock.provider, AppWidgetManager.getInstance(context).getAppWidgetInfo(widget.widgetId).provider)
        // Back from the picker: the home screen shows the widget in its host view.
        var home = root.findViewById<View>(R.id.scroll_view).context
        while (home !is HomeActivity) home = (home as ContextWrapper).baseContext
        home.onBackPressed()
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { TestWidgets.hostViews(root).map { it.appWidgetId } == listOf(widget.widgetId) })
    }
}
