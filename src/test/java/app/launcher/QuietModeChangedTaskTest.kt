/*
 * Checks that an app in a work profile drops out of the launcher's available items while that
 * profile is in quiet mode, and comes back when quiet mode ends. The test builds a managed profile
 * in Robolectric's user manager and installs two apps for the owner. It then registers the Mail
 * activity a second time, under the work user. Each state change is awaited with idleUntil, which
 * runs the main looper for up to 10 s before giving up.
 */
package app.launcher

import android.content.Context
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUserManager

@RunWith(RobolectricTestRunner::class)
class QuietModeChangedTaskTest {

    @Test
    fun workAppsLeaveTheListInQuietModeAndComeBack() {
        val context = RuntimeEnvironment.getApplication()
        val userManager = context.getSystemService(UserManager::class.java)
        // A work profile with one app ("Mail"), beside the owner's "Maps".
        val work = UserHandle.of(10)
        // Both the owner and user 10 are registered as profiles. addProfile then marks 10 as a
        // managed profile of user 0, so it counts as a work profile.
        shadowOf(userManager).addUserProfile(Process.myUserHandle())
        shadowOf(userManager).addUserProfile(work)
        shadowOf(userManager).addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE)
        InstalledApps.install(context, "Maps", "Mail")
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        // The owner's Mail activity is reused: its ActivityInfo is wrapped again with the work
        // user handle, which gives the same component under user 10.
        val mail = launcherApps.getActivityList("test.mail", Process.myUserHandle()).single()
        val internal = LauncherActivityInfoInternal(mail.activityInfo, IncrementalStatesInfo(false, 1f, 0L), work)
        // The LauncherActivityInfo constructor that takes the internal record is not public, so
        // reflection opens it, as in InstalledApps.
        val constructor = LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
        constructor.isAccessible = true
        shadowOf(launcherApps).addActivity(work, constructor.newInstance(context, internal))

        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // The work app is offered while its profile is on (quiet mode leaves its row in place, unavailable).
        val mailShown = { core.shortcutManager.allItems.any { it.helper.user == work && it.isAvailable } }
        // An item counts only if it belongs to the work user and is available. The whole item list
        // becomes the failure message.
        assertTrue(core.shortcutManager.allItems.toString(), idleUntil { mailShown() })

        // Quiet mode is switched through the user manager alone, so the launcher has to notice the
        // change by itself.
        userManager.requestQuietModeEnabled(true, work)
        assertTrue(idleUntil { !mailShown() })
        userManager.requestQuietModeEnabled(false, work)
        assertTrue(idleUntil { mailShown() })
    }
}
