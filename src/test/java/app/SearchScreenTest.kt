package app

import android.net.Uri
import app.launcher.AbstractAppItem
import app.launcher.MarketSearchBinder
import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Native graphics: the framework measures app labels with it to tell visible ones.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchScreenTest {

    @Test
    fun searchFiltersAppsAndOffersTheStoreSearch() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Camera", "Maps", "Notes")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        assertTrue(idleUntil { core.shortcutManager.allItems.size == 3 })
        val search = SearchScreen(core)
        val apps = { search.getChildren().filterIsInstance<AbstractAppItem>().map { it.info.sortName } }

        search.updateQuery("A")
        assertEquals(listOf("camera", "maps"), apps())
        val store = search.getChildren().last() as MarketSearchBinder
        search.updateQuery(" notes ")
        assertEquals(listOf("notes"), apps())
        search.updateQuery("")
        assertTrue(search.getChildren().isEmpty())
        assertTrue(search.isSearchAvailable)

        // The last row searches the store for the query it was made for.
        store.openMarketSearch(null)
        assertEquals(Uri.parse("market://search?q=A"), shadowOf(context).nextStartedActivity?.data)
    }
}
