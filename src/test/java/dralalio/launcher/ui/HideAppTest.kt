package dralalio.launcher.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HideAppTest {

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
    fun hideInThePanelMovesTheAppFromAllAppsToHiddenApps() {
        val root = StartExample.startHome("Banking", "Atlas")
        StartExample.touchScrollbar(root)
        var row: View? = Ui.find(root, "atlas")
        while (row != null && !row.isLongClickable) row = row.parent as? View
        assertTrue(row!!.performLongClick())
        Ui.click(root, "Hide")
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { Ui.find(root, "atlas") == null && Ui.find(root, "banking") != null })

        // Settings ▸ ... ▸ Hidden apps lists it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Ui.idle(null, 300)
        val recycler = settings.findViewById<RecyclerView>(R.id.settings_recycler)
        val adapter = recycler.adapter as PreferencesAdapter
        val path = pathTo(adapter.currentScreen, "key_hidden_apps")!!
        for (next in path.drop(1)) tapRow(recycler, (0 until adapter.currentScreen.size()).first { adapter.currentScreen[it] === next })
        tapRow(recycler, adapter.currentScreen.indexOf("key_hidden_apps"))
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { Ui.find(root, "atlas") != null })
        // The hidden app heads the screen, as its current selection.
        assertEquals(StartExample.labels(root).toString(), "atlas", StartExample.labels(root).first())
    }
}
