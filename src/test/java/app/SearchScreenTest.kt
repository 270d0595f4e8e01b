/*
 * Drives a started home screen under Robolectric through the search panel. The floating button
 * opens the panel, and queries typed into its field filter the app list, with an extra row that
 * offers a store search. Submitted queries starting with a slash are taken as commands. Row labels
 * are read from the list in lowercase, and each check waits on the UI loop with Ui.waitFor.
 */
package app

import android.content.ComponentName
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ItemKey
import app.launcher.LaunchItemTest
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.CustomSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Native graphics: the framework measures app labels with it to tell visible ones.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LaunchItemTest.StartingLauncherApps::class], qualifiers = "w360dp-h640dp-xxhdpi")
class SearchScreenTest {

    @Test
    fun theSearchFieldFiltersTheAppsAndOffersTheStoreSearch() {
        val context = RuntimeEnvironment.getApplication()
        val root = StartExample.startHome("Banking", "Atlas", "Bus Times", "Zoom")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        StartExample.touchScrollbar(root)
        val fab = root.findViewById<android.view.View>(R.id.large_fab)
        // The test waits until the button is shown and has a width before clicking it.
        assertTrue(Ui.waitFor(root) { fab.isShown && fab.width > 0 })
        fab.performClick()
        val field = root.findViewById<CustomSearchView>(R.id.toolbar_search_view)
        assertTrue(Ui.waitFor(root) { core.screenController.getCurrentPanel() == ItemKey.SEARCH && field.isShown })
        val list = root.findViewById<RecyclerView>(R.id.recycler_view)
        val rows = { StartExample.labels(list) }

        field.setQuery("b", false)
        val store = context.getString(R.string.all_apps_search_market_message)
        // With "b", only the two apps whose labels contain a b remain, followed by the
        // store-search row; Atlas and Zoom drop out.
        assertTrue(rows().toString(), Ui.waitFor(root) { rows() == listOf("banking", "bus times", store) })

        Ui.click(list, "banking")
        assertEquals(ComponentName("test.banking", "test.banking.MainActivity"), shadowOf(context).nextStartedActivity?.component)
        Ui.click(list, store)
        // The store row opens the store's search for the typed query, read as the data of the next
        // started activity.
        assertEquals(Uri.parse("market://search?q=b"), shadowOf(context).nextStartedActivity?.data)

        field.setQuery("", false)
        // An empty query shows no rows at all rather than every app.
        assertTrue(rows().toString(), Ui.waitFor(root) { rows().isEmpty() })

        val round = core.iconManager.useRoundIcons
        field.setQuery("/roundicons", true)
        // Submitting the command flips the round-icon setting, whichever value it had before.
        assertTrue(Ui.waitFor(root) { core.iconManager.useRoundIcons != round })
        field.setQuery("/nosuchcommand", true)
        assertTrue(rows().toString(), Ui.waitFor(root) { rows().isEmpty() })
        // An unknown command changes nothing: the list stays empty and the icon setting keeps its
        // flipped value.
        assertNotEquals(round, core.iconManager.useRoundIcons)
    }
}
