/*
 * Drives the real settings activity to pick a dark background in the looks screen. It then checks
 * the stored mode, the applied night mode and the summary. Each tap is wrapped in repeated layout
 * passes and looper idling, so the list binds and any dialog appears before views are searched.
 */
package app.launcher

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LooksSettingsScreenTest {

    /**
     * Ten rounds of exact 1080x1920 layout plus 200 ms of looper time let the RecyclerView bind
     * rows and pending dialogs show.
     */
    private fun settle(root: View) = repeat(10) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    }

    /**
     * Invisible views and their whole subtrees are skipped, so hidden rows with the same text
     * never match.
     */
    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun theBackgroundColourChosenInTheLooksScreenIsStoredAndApplied() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = activity.window.decorView
        val recycler = activity.findViewById<RecyclerView>(R.id.settings_recycler)
        val adapter = recycler.adapter as PreferencesAdapter
        fun tap(key: String) {
            settle(root)
            val screen = adapter.currentScreen
            // The index in the current screen is used as the adapter position, so the preference
            // must be found there by its key.
            val index = (0 until screen.size()).first { screen[it].key == key }
            recycler.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
            settle(root)
        }
        tap("key_screen_looks")
        tap("key_background_color_mode")
        // The dialog lists the modes; the user picks "Dark".
        var row = find(root, activity.getString(R.string.background_color_dark))!!
        // The label itself is not clickable; the loop climbs to the clickable row and throws if it
        // reaches a parent that is not a View.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        settle(root)
        val prefs = activity.component.preferences
        // Picking "Dark" stores mode 2, which also switches the default night mode to YES.
        assertEquals(2, prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val summary = adapter.currentScreen["key_background_color_mode"]!!.summary.toString()
        assertTrue(summary, summary.startsWith(activity.getString(R.string.background_color_dark)))
    }
}
