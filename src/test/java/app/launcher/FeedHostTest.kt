package app.launcher

import dralalio.launcher.InstalledApps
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

@RunWith(RobolectricTestRunner::class)
class FeedHostTest {

    @Test
    fun hiddenItemsAreSavedAndReadBackAtTheNextStart() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Maps", "Notes")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        assertTrue(idleUntil { core.shortcutManager.allItems.size == 2 })
        val maps = core.shortcutManager.allItems.first()
        // What the next start reads: a fresh snapshot of the database, loaded by a new FeedHost.
        val hiddenAfterRestart = {
            FeedHost(core, core.shortcutManager, onIo { DatabaseSnapshot(core.dataBase) }).itemsOf(FeedHost.BLACKLIST)
        }

        // The hide dialog's path.
        core.feed.getFeed(FeedHost.BLACKLIST)!!.addItems(listOf(maps))
        // The in-memory list changes at once.
        assertEquals(listOf(maps), core.feed.itemsOf(FeedHost.BLACKLIST))
        // Saving happens later, so the snapshot is polled until it shows the hidden app.
        assertTrue(idleUntil { hiddenAfterRestart() == listOf(maps) })

        // Shown again (the hidden apps screen): the saved list empties too.
        core.feed.getFeed(FeedHost.BLACKLIST)!!.removeItemsAndNotify(listOf(maps))
        // The saved list has to empty as well, or the app would be hidden again at the next start.
        assertTrue(idleUntil { hiddenAfterRestart().isEmpty() })
    }
}
