/*
 * Checks that Sesame shortcuts stay out of search, recents and suggestions while the Sesame app is
 * absent and while pro is locked. A shortcut is registered with SesameFrontend up front, and a
 * collector records any suggestions that arrive; it must stay empty throughout. The Sesame package
 * is then reported through the component binder, the promotion and prompt state are checked, and
 * the promotion is dismissed.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.os.Process
import dralalio.launcher.core.LauncherApplication
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SesameIntegrationTest {

    @Test
    fun sesameShortcutsStayOutOfSearchWhileSesameIsMissingOrProLocked() {
        val app = RuntimeEnvironment.getApplication()
        val core = LauncherApplication.getOrCreateLauncherComponent(app)
        val sesame = core.sesameIntegration
        // Registered before any check, so the empty answers below come from the integration's own
        // gate, not from having nothing to return.
        SesameFrontend.register(SesameShortcut("s1", "Maps: home", "test.maps", null, emptyList()))
        val suggestions = ArrayList<SesameShortcut>()
        val collect = object : SuggestOnComplete { override fun onComplete(s: List<SesameShortcut>) { suggestions += s } }
        // Sesame not installed: search answers nothing, no recent shortcuts, no promotion.
        assertNull(sesame.search("maps", collect))
        assertTrue(sesame.getRecentShortcuts().isEmpty())
        assertFalse(sesame.isIntegrationEnabled)
        assertFalse(sesame.isBottomBarShowing)
        // Switching it on is refused and the help page opens instead.
        assertFalse(sesame.setIntegrationEnabled(true, null))
        // nextStartedActivity takes the started intent off Robolectric's queue; its ACTION_VIEW
        // action is the help page opening.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // Sesame arrives but pro is locked: the promotion shows, the integration stays off.
        core.componentBinder.onPackageAdded("ninja.sesame.app.edge", Process.myUserHandle())
        ShadowLooper.idleMainLooper()
        assertTrue(sesame.isBottomBarShowing)
        assertFalse(sesame.shouldShowPermissionPrompt())
        assertNull(sesame.search("maps", collect))
        assertTrue(sesame.allShortcuts.isEmpty())
        assertFalse(sesame.setIntegrationEnabled(true, null))
        // No suggestion reached the collector at any point, even after the package arrived.
        assertTrue(suggestions.isEmpty())
        // Dismissing the promotion hides it for good.
        sesame.dismissPromotion()
        assertFalse(sesame.isBottomBarShowing)
    }
}
