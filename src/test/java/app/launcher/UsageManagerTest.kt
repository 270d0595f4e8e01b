package app.launcher

import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleUntil
import dralalio.launcher.onIo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UsageManagerTest {

    @Test
    fun launchesAreCountedAndOftenUsedAppsBecomeMostUsed() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Maps", "Notes")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        assertTrue(idleUntil { core.shortcutManager.allItems.size == 2 })
        // The test needs exactly two items, taken in list order.
        val (maps, notes) = core.shortcutManager.allItems
        // countSince(0) counts every launch. An item with no usage row counts as 0.
        val count = { item: ItemInfo -> onIo { core.dataBase.usageDao().countSince(0).firstOrNull { it.item == item.record }?.count ?: 0 } }

        // Opened from a list row, as a tap does: three launches of one, one of the other.
        // Launches are keyed by their time: the (paused) clock moves on a second between them.
        for (item in listOf(maps, maps, maps, notes)) {
            item.open(core, null, DefaultScrollableItem(core, 0, item))
            // Launches with the same time would collide on their key, so the clock moves a second
            // after each.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        assertTrue(idleUntil { count(maps) == 3 && count(notes) == 1 })

        // Three launches make an app "most used"; one does not.
        core.usageManager.updateMostUsedApps()
        assertTrue(idleUntil { core.feed.mostUsed.getItems().isNotEmpty() })
        // Maps alone: Notes, with one launch, is left out.
        assertEquals(listOf(maps), core.feed.mostUsed.getItems())
    }
}
