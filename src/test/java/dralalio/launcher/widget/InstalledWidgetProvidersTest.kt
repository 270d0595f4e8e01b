/*
 * Registers two widget providers under the current user profile with the shadow widget manager. It
 * checks that the launcher's widget manager lists both components and finds one by component and
 * user. For a component with another package's class name it must return null.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.os.Process
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ComponentUserKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstalledWidgetProvidersTest {

    @Test
    fun installedWidgetProvidersAreListedAndFoundByComponent() {
        val context = RuntimeEnvironment.getApplication()
        val clock = TestWidgets.provider("test.clock", "Clock")
        val notes = TestWidgets.provider("test.notes", "Notes")
        val user = Process.myUserHandle()
        // Registers both providers under this process's user, the same user used in the lookup
        // keys below.
        shadowOf(AppWidgetManager.getInstance(context)).apply { addInstalledProvidersForProfile(user, clock); addInstalledProvidersForProfile(user, notes) }
        val widgets = LauncherApplication.getOrCreateLauncherComponent(context).widgetManager

        // Compares sets of components, so the order getAllProviders returns does not matter.
        assertEquals(setOf(clock.provider, notes.provider), widgets.getAllProviders().map { it.provider }.toSet())
        assertEquals(clock, widgets.findProviderInfo(ComponentUserKey(clock.provider, user)))
        // A component its package does not declare has no provider.
        assertNull(widgets.findProviderInfo(ComponentUserKey(android.content.ComponentName("test.clock", "test.notes.Widget"), user)))
    }
}
