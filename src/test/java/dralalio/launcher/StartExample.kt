package dralalio.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the launcher as Android would: a few apps are installed, the application starts and
 * HomeActivity opens with the HOME intent; prints the labels on the screen and saves a PNG of it
 * under target/. Run: mvn -B test -Dtest=StartExample (not part of the plain test run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        val root = startHome("Calculator", "Camera", "Maps", "Notes")
        println("Labels on the home screen:")
        labels(root).forEach { println("  $it") }
        // The user's touch on the alphabet scrollbar at the screen's edge opens the list of all apps.
        touchScrollbar(root)
        println("Labels after touching the alphabet scrollbar:")
        labels(root).forEach { println("  $it") }
        // The bitmap matches the 1080×1920 layout used by layout().
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/home-screen.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    companion object {
        /** Touches the alphabet scrollbar at the end edge of the list and lets go. */
        fun touchScrollbar(root: View) {
            val list = root.findViewById<View>(R.id.scroll_view)
            // The touch lands 2 px inside the list's right edge, where the scrollbar is.
            val x = list.width - 2f
            // Down and up share one time, so the pair reads as a tap, not a drag.
            val time = android.os.SystemClock.uptimeMillis()
            for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
                // y is the middle of the list, and a meta state of 0 means no modifier keys.
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, x, list.height / 2f, 0))
            }
            // A change in labels from this snapshot is taken as the sign that the list opened.
            val before = labels(root)
            val end = System.currentTimeMillis() + 30_000
            do {
                ShadowLooper.idleMainLooper()
                // Each round measures and lays out again, so rows added by the list are created
                // and their labels become readable.
                layout(root)
                if (labels(root) != before) break
                Thread.sleep(50)
            } while (System.currentTimeMillis() < end)
            // The list may still take its last rows.
            repeat(10) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
                layout(root)
            }
        }

        private fun layout(root: View) {
            // The exact 1080×1920 specs force a full measure whatever the window's own size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
        }

        /**
         * Installs apps with the given labels, starts HomeActivity with the HOME intent and lets
         * the main looper and the loading threads run until the apps are loaded (or 30 s pass).
         */
        fun startHome(vararg apps: String): View {
            InstalledApps.install(RuntimeEnvironment.getApplication(), *apps)
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // setup() takes the activity through create, start and resume. The decor view holds
            // the whole window.
            val root = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().window.decorView
            val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())
            val end = System.currentTimeMillis() + 30_000
            do {
                ShadowLooper.idleMainLooper()
                layout(root)
                // At least one item per installed app ends the wait. Thirty seconds allows for the
                // loading threads.
                if (core.shortcutManager.allItems.size >= apps.size) break
                Thread.sleep(50)
            } while (System.currentTimeMillis() < end)
            // One more round runs after the loop, also on time-out. The root is returned either
            // way.
            ShadowLooper.idleMainLooper()
            layout(root)
            return root
        }

        /** Opens Settings and taps down to the row of [key], screen by screen, as a user does; returns the Settings screen. */
        fun openSetting(key: String): SettingsActivity {
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            // With a null root, the looper and threads run for 300 ms without layout.
            Ui.idle(null, 300)
            val recycler = settings.findViewById<RecyclerView>(R.id.settings_recycler)
            val adapter = recycler.adapter as PreferencesAdapter
            // pathTo starts with the screen already shown, which is dropped. Each next screen is
            // found by identity among the rows and tapped. !! fails if no screen lists key.
            for (next in pathTo(adapter.currentScreen, key)!!.drop(1)) tapRow(recycler, (0 until adapter.currentScreen.size()).first { adapter.currentScreen[it] === next })
            // The last step taps key's own row on the screen that lists it.
            tapRow(recycler, adapter.currentScreen.indexOf(key))
            return settings
        }

        /** The screens from [screen] down to the one that lists [key], or null. */
        private fun pathTo(screen: PreferenceScreen, key: String): List<PreferenceScreen>? {
            // The search is depth-first: this screen's rows first, then sub-screens in order. The
            // first match wins.
            if (screen.indexOf(key) >= 0) return listOf(screen)
            return (0 until screen.size()).map { screen[it] }.filterIsInstance<PreferenceScreen>()
                .firstNotNullOfOrNull { sub -> pathTo(sub, key)?.let { listOf(screen) + it } }
        }

        /** Taps the settings row at [position] of the shown screen. */
        private fun tapRow(recycler: RecyclerView, position: Int) {
            // Scrolling first makes the holder exist; off-screen rows have none, and the !! below
            // would fail.
            recycler.scrollToPosition(position)
            Ui.layout(recycler)
            recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            Ui.idle(null, 300)
        }

        /** The texts of the visible text views under the view, in layout order. */
        fun labels(view: View): List<String> = when {
            // Only VISIBLE views count. INVISIBLE and GONE views and all their children are
            // skipped.
            view.visibility != View.VISIBLE -> emptyList()
            // Null or blank texts are left out.
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { labels(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
