/*
 * Walks one home screen through three list edits: picking favorites, then reordering and changing
 * them, then hiding an app. Each round opens a picker through the screen controller, taps rows by
 * label and confirms with the floating button. It then checks three places: the live favorites in
 * core.feed, what a fresh FeedHost reads back from a database snapshot, and the labels shown on
 * screen. Database reads run through onIo, and idleUntil polls until the stored state catches up.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleUntil
import dralalio.launcher.onIo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AddFavoritesActionTest {

    @Test
    fun favoritesAreAddedReorderedAndRemoved() {
        val root = StartExample.startHome("Calculator", "Maps", "Notes")
        val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())
        val (calculator, maps, notes) = core.shortcutManager.allItems
        // Builds a new FeedHost from a database snapshot on each call, so it reports what was
        // saved rather than the in-memory list.
        val saved = { FeedHost(core, core.shortcutManager, onIo { DatabaseSnapshot(core.dataBase) }).favorites.getItems() }

        // The "add favorites" screen lists the apps; two are tapped, notes first, then confirmed.
        assertTrue(core.screenController.showAddFavorites())
        val screen = core.screenController.screen as AddFavoritesAction
        Ui.click(root, "notes")
        Ui.click(root, "maps")
        // The selection keeps tap order, so notes comes before maps.
        assertEquals(listOf(notes, maps), screen.selectedItems)
        // The button shows the done icon; a tap confirms and goes home.
        val fab = root.findViewById<View>(R.id.large_fab)
        assertTrue(Ui.waitFor(root) { fab.isShown && fab.width > 0 })
        fab.performClick()
        Ui.idle(root)
        assertEquals(ItemKey.HOME, core.screenController.getCurrentPanel())
        assertTrue(Ui.waitFor(root) { !fab.isShown })
        assertEquals(listOf(notes, maps), core.feed.favorites.getItems())
        // The in-memory list is checked at once, while the stored copy is polled with idleUntil
        // until it matches.
        assertTrue(idleUntil { saved() == listOf(notes, maps) })
        // The home screen shows them, in the order picked.
        val onHome = {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            StartExample.labels(root).filter { it in listOf("calculator", "maps", "notes") }
        }
        // onHome measures and lays out the root at 1080x1920 before reading labels, so the
        // favorites row has its place before it is read.
        assertTrue(onHome().toString(), idleUntil { onHome() == listOf("notes", "maps") })

        // Opened again, the picked apps lead the list; dragging one over the other swaps them.
        assertTrue(core.screenController.showAddFavorites())
        val again = core.screenController.screen as AddFavoritesAction
        assertTrue(idleUntil { again.getChildren().any { it is SelectItemEntry } })
        // Keeps each row's list position next to it, so the two picked apps can be moved by index.
        val rows = again.getChildren().withIndex().filter { (_, row) -> row is SelectItemEntry && row.info in listOf(maps, notes) }
        assertTrue(again.onItemMoved(rows[0].index, rows[1].index))
        again.setSelected(calculator, true)
        again.setSelected(maps, false)
        assertTrue(Ui.waitFor(root) { fab.isShown })
        fab.performClick()
        Ui.idle(root)
        // With maps swapped ahead of notes and then unticked, notes is left first and the newly
        // ticked calculator follows it.
        assertEquals(listOf(notes, calculator), core.feed.favorites.getItems())
        assertTrue(idleUntil { saved() == listOf(notes, calculator) })

        // Settings' "Hidden apps": maps is ticked and confirmed; it leaves the list of all apps.
        val hidden = { FeedHost(core, core.shortcutManager, onIo { DatabaseSnapshot(core.dataBase) }).itemsOf(FeedHost.BLACKLIST) }
        val allApps = {
            StartExample.touchScrollbar(root)
            StartExample.labels(root).filter { it in listOf("calculator", "maps", "notes") }
        }
        assertTrue(core.screenController.showHiddenApps())
        Ui.click(root, "maps")
        assertTrue(Ui.waitFor(root) { fab.isShown })
        fab.performClick()
        Ui.idle(root)
        assertEquals(ItemKey.HOME, core.screenController.getCurrentPanel())
        assertTrue(idleUntil { hidden() == listOf(maps) })
        // Hiding is stored in FeedHost's BLACKLIST list, and the all-apps list then drops maps.
        assertEquals(listOf("calculator", "notes"), allApps())

        // Unticked again, it comes back.
        core.screenController.forceShowHomeScreen()
        assertTrue(core.screenController.showHiddenApps())
        Ui.click(root, "maps")
        assertTrue(Ui.waitFor(root) { fab.isShown })
        fab.performClick()
        Ui.idle(root)
        assertTrue(idleUntil { hidden().isEmpty() })
        // Unticking maps empties that list and puts maps back between calculator and notes.
        assertEquals(listOf("calculator", "maps", "notes"), allApps())
    }
}
