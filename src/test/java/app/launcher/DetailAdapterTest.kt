/*
 * Drives the app detail panel with a RecyclerView built in the test. Each of uninstall, hide and
 * favorite must act and dismiss the panel once. The "More" row must reveal further entries, and
 * editing the icon or name must show an explanation dialog without dismissing.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailAdapterTest {

    @Test
    fun theDetailsOfAnAppUninstallHideFavoriteAndExplainRenaming() {
        val context = RuntimeEnvironment.getApplication()
        // The home screen is started with two apps; only Calculator's launch item is used.
        val root = StartExample.startHome("Calculator", "Maps")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val app = core.shortcutManager.allItems.filterIsInstance<LaunchItem>().single { it.packageKey.packageName == "test.calculator" }
        val activity = root.findViewById<View>(android.R.id.content).context as Activity
        // Counts calls to the panel's dismiss callback; each action that closes the panel adds
        // one.
        var dismissed = 0
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val adapter = DetailAdapter(core, object : DetailCallbacks { override fun dismiss() { dismissed++ } }, ItemSource(app, ItemKey.ALL, Point()), false)
        list.adapter = adapter
        // Idling lets the list measure, lay out and bind its rows before their labels are read.
        Ui.idle(list, 200)
        assertEquals(listOf("Add to favorites", "Hide", "Uninstall", "App info"), StartExample.labels(list))

        Ui.click(list, "Uninstall")
        val uninstall = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE to "package:test.calculator", uninstall.action to uninstall.dataString)
        Ui.click(list, "Hide")
        Ui.click(list, "Add to favorites")
        // Hide and favorite write through the feed asynchronously, so the test waits for both
        // changes.
        assertTrue(Ui.waitFor(root) { core.feed.itemsOf(FeedHost.BLACKLIST).contains(app) && core.feed.favorites.containsItem(app) })
        // Uninstall, Hide and Add to favorites each dismissed the panel once, giving 3.
        assertEquals(3, dismissed)

        // "More" opens the rest; editing the icon or name explains how, and keeps the panel open.
        val more = (0 until adapter.itemCount).single { adapter.getItemViewType(it) == ViewType.DVT_MORE.ordinal }
        list.findViewHolderForAdapterPosition(more)!!.itemView.performClick()
        Ui.idle(list, 200)
        assertTrue(StartExample.labels(list).toString(), StartExample.labels(list).containsAll(listOf("Music app", "Edit icon or name")))
        Ui.click(list, "Edit icon or name")
        Ui.idle(root)
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        assertNotNull(Ui.find(dialog.window!!.decorView, context.getString(R.string.app_options_edit_icon_or_name_explanation)))
        // The count stays at 3, so showing the explanation did not dismiss the panel.
        assertEquals(3, dismissed)
    }
}
