package app.launcher

import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.icon.AppInfo
import dralalio.launcher.icon.IconPackFixture
import dralalio.launcher.icon.IconPackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectCustomIconScreenTest {

    @Test
    fun aCustomIconIsSearchedInAPackAndSetForOneApp() {
        val context = RuntimeEnvironment.getApplication()
        IconPackFixture.install(context)
        val root = StartExample.startHome("Calculator", "Maps")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val app = core.shortcutManager.allItems.filterIsInstance<LaunchItem>().single { it.packageKey.packageName == "test.calculator" }

        // The pack's icon list opens for the app: the named icons that exist, in pack order.
        val pack = AppInfo(context, IconPackManager.getPackageResources(context, IconPackFixture.PACK)!!, IconPackFixture.PACK)
        core.searchHelper.scheduleIconLoad(app, pack)
        val screen = core.preferencesHelper.screen as SelectCustomIconScreen
        assertTrue(Ui.waitFor(root) { screen.getChildren().size == 2 })
        assertEquals(listOf("ic_outline_clock_24dp", "ic_outline_delete_24dp"), screen.getChildren().map { (it as CustomIconHSI).item.entryName })

        // Searching narrows to the clock; picking it sets it as the app's icon and records it.
        screen.openIconSearch()
        val search = core.preferencesHelper.screen as IconSearchItem
        search.setSearchText("clock")
        assertTrue(Ui.waitFor(root) { search.getChildren().size == 1 })
        val found = (search.getChildren().single() as CustomIconHSI).item
        assertEquals("ic_outline_clock_24dp", found.entryName)
        search.onIconSelected(found)
        assertTrue("icon not set", Ui.waitFor(root) {
            runBlocking(Dispatchers.IO) { core.dataBase.appDao.getById(app.record.id)!!.flags and 0x40 != 0 }
        })
        val record = runBlocking(Dispatchers.IO) { core.dataBase.iconHistory.records }.single()
        assertEquals("${IconPackFixture.PACK}/ic_outline_clock_24dp" to app.record.id, record.iconPath to record.id)
    }
}
