/*
 * Drives the custom icon flow as a user would. An icon pack fixture is installed, the home screen
 * starts with two apps, and the calculator row is long-pressed to reach the icon editor. The test
 * follows the screen controller's current panel from CUSTOM_ICON through CUSTOM_ICON_SEARCH back
 * to HOME. It checks that searching narrows the pack's two icons to one. It then confirms that the
 * choice shows up in three places: the row's drawn bitmap, the icon history table and a queued
 * unique upload job.
 */
package app.launcher

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.icon.IconPackFixture
import dralalio.launcher.util.CustomSearchView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics gives real bitmaps to compare. xxhdpi is 3x, so 360x640dp is 1080x1920 px, the
 * size that Ui.layout measures the screen at.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class SelectCustomIconScreenTest {

    @Test
    fun aCustomIconPickedThroughTheAppsPanelShowsOnItsRow() {
        val context = RuntimeEnvironment.getApplication()
        IconPackFixture.install(context)
        val root = StartExample.startHome("Calculator", "Maps")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // Touching the scrollbar opens the list of all apps, so the calculator row is on screen.
        // Its current icon bitmap is kept for the comparison at the end.
        StartExample.touchScrollbar(root)
        val appIcon = IconPackFixture.rowIcon(root, "calculator")

        // Long press ▸ Edit icon or name ▸ Edit icon ▸ the installed pack.
        assertTrue(Ui.longPress(root, "calculator"))
        val edit = context.getString(R.string.app_options_edit_icon_or_name)
        val more = ArrayList<View>()
        // The options entry is found by content description rather than by text. waitFor retries
        // because the menu may only appear after the looper runs.
        assertTrue(Ui.waitFor(root) { root.findViewsWithText(more, context.getString(R.string.more_options), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); more.isNotEmpty() })
        more.first().performClick()
        Ui.click(root, edit)
        // The next choice opens in a dialog, so the click searches the latest dialog's decor view
        // instead of the activity root.
        Ui.click(ShadowDialog.getLatestDialog().window!!.decorView, context.getString(R.string.app_options_edit_icon))
        Ui.click(root, IconPackFixture.LABEL)

        // The pack's icons are listed; the search field narrows them by name.
        assertTrue(Ui.waitFor(root) { core.screenController.getCurrentPanel() == ItemKey.CUSTOM_ICON })
        val list = root.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(StartExample.labels(list).toString(), Ui.waitFor(root) { StartExample.labels(list).size == 2 })
        val field = root.findViewById<CustomSearchView>(R.id.toolbar_search_view)
        // Tapping the search view's own search button expands it, which the controller reports as
        // the CUSTOM_ICON_SEARCH panel.
        field.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
        assertTrue(Ui.waitFor(root) { core.screenController.getCurrentPanel() == ItemKey.CUSTOM_ICON_SEARCH })
        // setQuery with submit false filters as the text changes. Of the pack's two icons, only
        // the clock icon should remain.
        field.setQuery("clock", false)
        assertTrue(StartExample.labels(list).toString(), Ui.waitFor(root) { StartExample.labels(list).size == 1 })

        // A tap sets it: the calculator row shows the chosen icon.
        Ui.click(list, StartExample.labels(list).single())
        assertTrue(Ui.waitFor(root) { core.screenController.getCurrentPanel() == ItemKey.HOME })
        // The scrollbar is touched again after returning to HOME so the calculator row is laid out
        // before sameAs compares its new bitmap with appIcon.
        StartExample.touchScrollbar(root)
        assertTrue("calculator row not redrawn", Ui.waitFor(root) { !IconPackFixture.rowIcon(root, "calculator").sameAs(appIcon) })
        // Room is read on the IO dispatcher. Exactly one record is expected, and its path is the
        // pack name and the drawable name joined by a slash.
        val record = runBlocking(Dispatchers.IO) { core.dataBase.iconHistory.records }.single()
        assertEquals("${IconPackFixture.PACK}/ic_outline_clock_24dp", record.iconPath)
        // The stored choice queues its upload.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("custom_icon_upload").get().isNotEmpty())
    }
}
