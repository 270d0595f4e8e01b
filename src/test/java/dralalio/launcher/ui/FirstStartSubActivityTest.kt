package dralalio.launcher.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import app.launcher.AddFavoritesAction
import app.launcher.ItemKey
import app.launcher.MenuItemsDialog
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.CustomSearchView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstStartSubActivityTest {

    @Test
    fun onboardingDeclinedLeavesTheLauncherUsableAndAcceptedLeadsToPickingFavorites() {
        val root = StartExample.startHome("Calculator", "Maps")
        val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())

        // The hidden command, typed into the search of the list of all apps: the terms page shows
        // and back does not leave it.
        StartExample.touchScrollbar(root)
        // The large button brings up the search field of the list of all apps.
        root.findViewById<View>(R.id.large_fab).performClick()
        val field = root.findViewById<CustomSearchView>(R.id.toolbar_search_view)
        assertTrue(Ui.waitFor(root) { field.isShown })
        // true submits the query; the command acts only once it is submitted.
        field.setQuery("/onboarding", true)
        assertTrue(Ui.waitFor(root) { core.dialogManager.current is MenuItemsDialog })
        assertTrue(root.findViewById<TextView>(R.id.text).text.contains("Terms of service"))
        assertFalse(core.dialogManager.handleBackPress())

        // Declined: the onboarding slides away, the home screen shows and the scrollbar opens the
        // list of all apps again.
        Ui.click(root, RuntimeEnvironment.getApplication().getString(R.string.terms_negative))
        assertNull(core.dialogManager.current)
        // Declining lifts the suppression of screen switching that onboarding had set.
        assertFalse(core.screenController.suppressed)
        assertSame(ItemKey.HOME, core.screenController.getCurrentPanel())
        // Its slide runs on drawn frames: the screen is drawn while the clock moves on.
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        // Each pass moves the clock on 100 ms and draws once. The slide steps forward until its
        // buttons leave the tree.
        assertTrue(Ui.waitFor(root) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            root.draw(canvas)
            root.findViewById<View>(R.id.button_negative) == null
        })
        StartExample.touchScrollbar(root)
        assertSame(ItemKey.ALL, core.screenController.getCurrentPanel())
        assertTrue(StartExample.labels(root).containsAll(listOf("calculator", "maps")))

        // Started again and accepted: it leads to picking favorites.
        val onboarding = MenuItemsDialog(core, true)
        Ui.idle(root)
        assertSame(onboarding, core.dialogManager.current)
        root.findViewById<View>(R.id.button_positive).performClick()
        // Accepting closes the dialog first; picking favorites follows as the screen.
        assertTrue(Ui.waitFor(root) { core.dialogManager.current == null })
        assertTrue(onboarding.initialized)
        assertTrue(core.screenController.screen is AddFavoritesAction)

        // Picking favorites ends the setup: screens switch normally again.
        onboarding.completeSetup()
        assertFalse(core.screenController.suppressed)
    }
}
