/*
 * Checks that the settings activity fills its recycler from a preference tree whose screens,
 * nested ones included, all hold preferences. It also checks that tapping the looks entry opens
 * that screen with the home preview, and that back returns to the root and hides the preview.
 * Last, it checks that the analytics dialog's offer flips after the user turns analytics off.
 */
package dralalio.launcher.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Depth-first walk: the screen itself, then every nested PreferenceScreen among its items,
     * recursively, while plain preferences are skipped. For a root with two sub-screens, one of
     * which has its own sub-screen, it returns four screens.
     */
    private fun screens(screen: PreferenceScreen): List<PreferenceScreen> =
        listOf(screen) + (0 until screen.size()).map { screen[it] }.filterIsInstance<PreferenceScreen>().flatMap(::screens)

    @Test
    fun settingsOpensListsItsScreensAndATapOpensTheLooksScreen() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Ten idles with short sleeps give the preference screens time to be built before the
        // adapter is read.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val recycler = activity.findViewById<RecyclerView>(R.id.settings_recycler)
        val adapter = recycler.adapter as PreferencesAdapter
        val root = adapter.currentScreen
        val keys = (0 until root.size()).map { root[it].key }
        assertTrue(keys.toString(), keys.containsAll(listOf("key_screen_looks", "KEY_NIAGARA_PRO", "key_help", "key_screen_search")))
        // itemCount equal to root.size() shows the adapter lists the root screen's items one per
        // row.
        assertEquals(root.size(), adapter.itemCount)
        // Every screen, nested ones too, lists preferences.
        val all = screens(root)
        // More than four means the root plus at least four screens nested somewhere below it.
        assertTrue(all.size > 4)
        all.forEach { assertTrue(it.title.toString() + it.key, it.size() > 0) }
        // A tap on the looks entry opens its screen, with the home preview shown.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        // keys.indexOf gives the adapter position, which holds because the adapter shows the
        // root's items one per row.
        recycler.findViewHolderForAdapterPosition(keys.indexOf("key_screen_looks"))!!.itemView.performClick()
        repeat(5) { ShadowLooper.idleMainLooper() }
        assertEquals("key_screen_looks", adapter.currentScreen.key)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.hsi_preview_container).visibility)
        // Back returns to the main list and hides the preview.
        activity.onBackPressed()
        repeat(5) { ShadowLooper.idleMainLooper() }
        assertFalse(adapter.isInSubScreen())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.hsi_preview_container).visibility)

        // Analytics are on until the user decides: their dialog offers to disable them. Opened
        // again after that, it offers to enable them.
        val context = RuntimeEnvironment.getApplication()
        val first = StartExample.openSetting("key_analytics").window.decorView
        Ui.click(first, context.getString(R.string.dialog_analytics_enabled_negative))
        // Reopened after the negative button, the dialog reads the stored choice, so the enable
        // offer's text is what should appear.
        val again = StartExample.openSetting("key_analytics").window.decorView
        assertTrue(StartExample.labels(again).toString(), Ui.waitFor(again) { Ui.find(again, context.getString(R.string.dialog_analytics_disabled_positive)) != null })
    }
}
