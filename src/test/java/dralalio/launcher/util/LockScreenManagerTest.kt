package dralalio.launcher.util

import android.accessibilityservice.AccessibilityService
import dralalio.launcher.accessibility.LockScreenService
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreenManagerTest {

    @Test
    fun doubleTapLockNeedsTheSettingAndProAndTheServiceLocksTheScreen() {
        val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())
        val lock = core.lockScreenManager
        // Off by default: a double tap does nothing.
        assertFalse(lock.isDoubleTapEnabled())
        assertFalse(lock.tryLock())
        // Switched on, but unpaid: the double tap is enabled, the lock itself stays locked.
        core.preferences.edit().putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()
        assertTrue(lock.isDoubleTapEnabled())
        // Still false: the setting is on, but pro is not owned.
        assertFalse(lock.tryLock())
        // On this API level the accessibility service is the way, never the root shell.
        runBlocking { lock.determineUseWorkaroundAutomatically() }
        assertTrue(lock.needsWorkaround())
        // The service, once the system connects it, locks the screen with the global action.
        val service = Robolectric.setupService(LockScreenService::class.java)
        // No instance is published until the service is connected.
        assertNull(LockScreenService.getInstance())
        // onServiceConnected is not public, so reflection calls it the way the system would.
        LockScreenService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        assertSame(service, LockScreenService.getInstance())
        assertTrue(service.lockScreen())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
        // false asks for no rebind, and unbinding clears the instance.
        assertFalse(service.onUnbind(null))
        assertNull(LockScreenService.getInstance())
    }
}
