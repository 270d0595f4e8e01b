/*
 * Follows an installed icon pack through the picker. The pack is listed with the built-in entries,
 * and the pro-only pack is refused with a toast while unpaid. Choosing the fixture stores its
 * package, loads its appfilter and changes the calculator's stored icon. Icons are read from the
 * app database as bytes and compared before and after the choice.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import app.launcher.IconCallback
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPackManagerTest {

    @Test
    fun anInstalledIconPackIsListedChosenAndApplied() {
        val context = RuntimeEnvironment.getApplication()
        IconPackFixture.install(context)
        val root = StartExample.startHome("Calculator", "Maps")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // Bytes of the calculator icon before any pack is chosen, kept to detect the reload.
        val before = icon(core, "test.calculator")

        // The user opens the icon pack setting: the installed pack is listed, "none" is current.
        core.iconPackManager.showIconPackPicker()
        Ui.idle(root)
        val page = core.dialogManager.current as IconPackPage
        // With no pack chosen, the picker marks the ~none~ entry.
        assertEquals("~none~", page.selectedPackName)
        // On failure the message prints every listed item.
        assertTrue(page.items.toString(), page.items.any { it.packageName == IconPackFixture.PACK && it.label == IconPackFixture.LABEL })
        // Every entry with the package ~dots~ is marked pro-only.
        assertTrue(page.items.filter { it.packageName == "~dots~" }.all { it.isProOnly })

        // The built-in pro pack stays locked while unpaid: refused with a toast, nothing changes.
        Ui.click(root, context.getString(R.string.icon_pack_dots))
        // The refused click leaves iconPackPackage null.
        assertNull(core.iconManager.iconPackPackage)
        assertEquals(context.getString(R.string.purchase_pro_required), ShadowToast.getTextOfLatestToast())

        // Choosing it stores it and applies its appfilter to the apps it maps.
        Ui.click(root, IconPackFixture.LABEL)
        assertEquals(IconPackFixture.PACK, core.iconManager.iconPackPackage)
        assertEquals(IconPackFixture.LABEL, core.iconPackManager.getIconPackLabel())
        // !! fails if the stored choice yields no pack.
        val pack = core.iconManager.getIconPack()!!
        // The 0.8 comes from the scale element of the fixture's appfilter.
        assertEquals(0.8f, pack.scale)
        // The calculator component maps to ic_dots_icon_pack, so the pack gives an icon. The maps
        // entry names no drawable, so the pack gives none.
        assertNotNull(pack.loadIcon(activity(context, "test.calculator"), IconCallback()))
        assertNull(pack.loadIcon(activity(context, "test.maps"), IconCallback()))
        // This is polled with Ui.waitFor until the stored bytes differ from those taken before the
        // choice.
        assertTrue("calculator icon not reloaded from the pack", Ui.waitFor(root) { !icon(core, "test.calculator").contentEquals(before) })
    }

    /**
     * single throws unless the package has exactly one launcher activity.
     */
    private fun activity(context: Context, pkg: String): LauncherActivityInfo =
        context.getSystemService(LauncherApps::class.java).getActivityList(pkg, Process.myUserHandle()).single()

    /**
     * Reads every stored app on the IO dispatcher and keeps the one for pkg. single throws unless
     * exactly one matches.
     */
    private fun icon(core: LauncherCore, pkg: String): ByteArray = runBlocking(Dispatchers.IO) {
        core.dataBase.appDao.getAll().single { it.packageName == pkg }.icon
    }
}
