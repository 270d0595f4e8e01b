/*
 * Drives the icon pack choice through real activities. The home screen is started, and the
 * settings activity is built from the intent that home records. The user taps through two
 * preference screens to the picker, then home is resumed to check what the calculator row draws.
 * Each icon is rendered into a 96 px bitmap and compared three times: against the app's own icon,
 * against the pack icon stored after choosing the fixture, and against the app's own icon again
 * after choosing none.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.InstalledApps
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPackOnScreenTest {

    @Test
    fun theIconPackChosenInSettingsRedrawsTheAppRows() {
        val context = RuntimeEnvironment.getApplication()
        IconPackFixture.install(context)
        InstalledApps.install(context, "Calculator", "Maps")
        // Home is built with the MAIN and HOME intent a launcher receives, and setup runs it up to
        // resumed.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        val root = home.get().window.decorView
        // Opens the list of all apps, so the rows exist before their icons are read.
        StartExample.touchScrollbar(root)
        // The app's own icon, taken before any pack is chosen.
        val appIcon = IconPackFixture.rowIcon(root, "calculator")

        // Settings ▸ Look ▸ Icon pack opens the picker, where the user chooses the installed pack.
        fun chooseInSettings(label: String) {
            Ui.click(root, context.getString(R.string.app_list_button_settings))
            // Robolectric records the intent instead of starting SettingsActivity, so it is taken
            // here and the activity is built by hand.
            val intent = shadowOf(home.get()).nextStartedActivity
            // Home is paused and stopped as when settings covers it, so restart and resume later
            // follow its usual lifecycle.
            home.pause().stop()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
            val settingsRoot = settings.get().window.decorView
            // The adapter of settings_recycler is a PreferencesAdapter, whose current screen lists
            // the preferences shown.
            val recycler = settings.get().findViewById<RecyclerView>(R.id.settings_recycler)
            val adapter = recycler.adapter as PreferencesAdapter
            // Two taps in order: the looks screen, then the icon pack entry inside it, which opens
            // the picker.
            for (key in listOf("key_screen_looks", "key_icon_pack")) {
                // Settings is idled before each search, so the newly shown screen is bound before
                // its items are looked for.
                Ui.idle(settingsRoot, 300)
                val screen = adapter.currentScreen
                // The position is the index of the preference with the matching key. first throws
                // if the screen has none, and !! fails if that row is not laid out.
                recycler.findViewHolderForAdapterPosition((0 until screen.size()).first { screen[it].key == key })!!.itemView.performClick()
            }
            // Clicks the pack's label in the picker.
            Ui.click(settingsRoot, label)
            // Settings is torn down before home restarts, as when the user returns from it.
            settings.pause().stop().destroy()
            home.restart().resume()
            // Back on the home screen, the user opens the list of all apps again.
            Ui.idle(root)
            StartExample.touchScrollbar(root)
        }
        chooseInSettings(IconPackFixture.LABEL)
        // The fixture's package is now the stored choice.
        assertEquals(IconPackFixture.PACK, core(context).iconManager.iconPackPackage)
        // The calculator row now shows the icon the pack maps it to.
        assertTrue("calculator row not redrawn", Ui.waitFor(root) { !IconPackFixture.rowIcon(root, "calculator").sameAs(appIcon) })
        val stored = icon(core(context), "test.calculator")
        // The stored bytes are decoded to a drawable, so they are drawn the same way as the row's
        // icon.
        val packIcon = BitmapDrawable(context.resources, BitmapFactory.decodeByteArray(stored, 0, stored.size))
        // Both are rendered at 96 px, so sameAs compares what is shown with the stored pack icon.
        assertTrue(IconPackFixture.rowIcon(root, "calculator").sameAs(IconPackFixture.draw(packIcon)))

        // "None" brings the app's own icon back.
        chooseInSettings(context.getString(R.string.icon_pack_none))
        // Choosing none clears the stored package to null.
        assertNull(core(context).iconManager.iconPackPackage)
        // Polled, until the row again matches the icon captured at the start.
        assertTrue("app icon not back", Ui.waitFor(root) { IconPackFixture.rowIcon(root, "calculator").sameAs(appIcon) })
    }

    /**
     * The component is looked up on each use through getOrCreateLauncherComponent.
     */
    private fun core(context: Context): LauncherCore = LauncherApplication.getOrCreateLauncherComponent(context)

    /**
     * single throws unless exactly one stored app has the package.
     */
    private fun icon(core: LauncherCore, pkg: String): ByteArray = runBlocking(Dispatchers.IO) {
        core.dataBase.appDao.getAll().single { it.packageName == pkg }.icon
    }
}
