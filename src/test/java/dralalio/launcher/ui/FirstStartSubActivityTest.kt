package dralalio.launcher.ui

import android.view.View
import android.widget.TextView
import app.launcher.AddFavoritesAction
import app.launcher.MenuItemsDialog
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstStartSubActivityTest {

    @Test
    fun onboardingShowsTheTermsAndAcceptingLeadsToPickingFavorites() {
        val root = StartExample.startHome("Calculator", "Maps")
        val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())

        // As the "onboarding" command starts it: the terms page shows and back does not leave it.
        val onboarding = MenuItemsDialog(core, true)
        Ui.idle(root)
        assertSame(onboarding, core.dialogManager.current)
        assertTrue(root.findViewById<TextView>(R.id.text).text.contains("Terms of service"))
        assertFalse(core.dialogManager.handleBackPress())

        root.findViewById<View>(R.id.button_positive).performClick()
        assertTrue(Ui.waitFor(root) { core.dialogManager.current == null })
        assertTrue(onboarding.initialized)
        assertTrue(core.preferencesHelper.screen is AddFavoritesAction)

        // Picking favorites ends the setup: screens switch normally again.
        onboarding.completeSetup()
        assertFalse(core.preferencesHelper.suppressed)
    }
}
