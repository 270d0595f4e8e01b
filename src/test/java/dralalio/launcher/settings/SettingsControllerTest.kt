/*
 * Checks how the settings controller stores toggles: a free toggle is written at once, and turning
 * notification dots off also clears the media player switch. A pro-only toggle flipped while
 * unpaid snaps back, is not stored and opens the purchase screen. After Sesame is installed and a
 * purchase state is set by reflection, the Sesame switch drives the integration on and off. find
 * locates each preference by key anywhere in the tree.
 */
package dralalio.launcher.settings

import android.content.pm.PackageInfo
import android.os.Process
import app.launcher.PurchaseModel
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import dralalio.launcher.purchase.ui.PurchaseProActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsControllerTest {

    /**
     * Depth-first search by key through nested screens, returning the first match or null; a match
     * inside a sub-screen is found before any items after that sub-screen.
     */
    private fun find(screen: PreferenceScreen, key: String): Preference? = (0 until screen.size()).map { screen[it] }
        .firstNotNullOfOrNull { if (it.key == key) it else (it as? PreferenceScreen)?.let { s -> find(s, key) } }

    @Test
    fun togglesAreStoredAndProOnlyTogglesOpenTheProScreenInstead() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val core = activity.component
        val root = core.settings.preferenceScreen.currentScreen
        val prefs = core.preferences
        // A free toggle flips as a tap would and is stored.
        (find(root, "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME") as TwoStatePreference).checked = true
        assertTrue(prefs.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false))
        // Turning notification dots off turns the media player (which needs them) off too.
        val dots = find(root, "dralalio.launcher.key.NOTIFICATION_DOTS") as TwoStatePreference
        // Turned on first, so the next line is a real change from on to off.
        dots.checked = true
        dots.checked = false
        assertFalse(prefs.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true))
        assertFalse((find(root, "dralalio.launcher.key.SHOW_MEDIA_PLAYER") as TwoStatePreference).checked)
        // A pro toggle while unpaid: not stored, the pro screen opens instead.
        val hideStatusBar = find(root, "dralalio.launcher.key.HIDE_STATUS_BAR") as TwoStatePreference
        // Idling lets work posted by the change run before the switch, the stored value and the
        // started activity are checked.
        hideStatusBar.checked = true
        ShadowLooper.idleMainLooper()
        assertFalse(hideStatusBar.checked)
        assertFalse(prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // With Sesame installed and the test's own purchase (a pro feature), its switch turns the integration on and off.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "ninja.sesame.app.edge" })
        core.componentBinder.onPackageAdded("ninja.sesame.app.edge", Process.myUserHandle())
        // Reflection reaches the model's private updateState, with a status that has only its
        // first flag set.
        PurchaseModel::class.java.getDeclaredMethod("updateState", PurchaseModel.PurchaseStatus::class.java)
            .apply { isAccessible = true }.invoke(core.purchaseModel, PurchaseModel.PurchaseStatus(true, false, false, false))
        val sesame = find(root, "KEY_SESAME") as TwoStatePreference
        sesame.checked = true
        // The switch and the integration are checked together, so a switch that flips without the
        // integration following fails.
        assertTrue(sesame.checked && core.sesameIntegration.isIntegrationActive)
        sesame.checked = false
        assertFalse(sesame.checked || core.sesameIntegration.isIntegrationActive)
    }
}
