/*
 * Checks the panel that a long-press on an app in the list of all apps opens: its header names the
 * app, and its "App info" entry starts the system's application-details settings for the app's
 * package. A LauncherApps shadow plays the system's part by starting that settings intent itself,
 * so the started intent can be read from the application shadow. The panel is then opened again,
 * and the notification-log dialog, shown for the launcher component, must open the app's store
 * page from its positive button.
 */
package dralalio.launcher.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.UserHandle
import android.provider.Settings
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationDialogs
import dralalio.launcher.util.buildStoreUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppPanelTest.DetailsLauncherApps::class])
class AppPanelTest {

    /** Plays the system's part of LauncherApps.startAppDetailsActivity, which Robolectric leaves out: the details settings open. */
    @Implements(LauncherApps::class)
    class DetailsLauncherApps : ShadowLauncherApps() {
        /**
         * Overrides the Robolectric shadow's method. The new-task flag is needed because the
         * intent is started from the application context, not from an activity.
         */
        @Implementation
        protected override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
            // For a component in package test.atlas the data becomes "package:test.atlas", which
            // the test expects.
            RuntimeEnvironment.getApplication().startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", component.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts)
        }
    }

    @Test
    fun aLongPressOnAnAppOpensItsPanelWhereAppInfoOpensTheSystemDetails() {
        val root = StartExample.startHome("Banking", "Atlas")
        // Touching the scrollbar switches from home to the list of all apps, where the "atlas"
        // label can be long-pressed.
        StartExample.touchScrollbar(root)
        // The labels on screen serve as the failure message, so a missed label shows what was
        // listed instead.
        assertTrue(StartExample.labels(root).toString(), Ui.longPress(root, "atlas"))

        val header = root.findViewById<TextView>(R.id.header_text_view)
        // The panel is built asynchronously, so the check waits for both the shown header and the
        // "App info" entry.
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { header.isShown && Ui.find(root, "App info") != null })
        // Lowercased because the list shows labels such as "atlas" for the app installed as
        // "Atlas".
        assertEquals("atlas", header.text.toString().lowercase())
        Ui.click(root, "App info")
        // nextStartedActivity takes the oldest started intent not yet read, here the one the
        // shadow started.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started?.action)
        assertEquals("package:test.atlas", started?.dataString)

        // The notification log for the app of the panel opens the app's store page.
        val context = RuntimeEnvironment.getApplication()
        // Reopens the panel, so the notification-log dialog is shown while the panel's app is
        // "atlas".
        assertTrue(StartExample.labels(root).toString(), Ui.longPress(root, "atlas"))
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { Ui.find(root, "App info") != null })
        NotificationDialogs.showNotificationLogDialog(LauncherApplication.getOrCreateLauncherComponent(context))
        Ui.click(root, context.getString(R.string.dialog_notif_log_button_positive))
        // The expected URL comes from the same buildStoreUrl helper, so this checks the package
        // passed to it, not the URL's form.
        assertEquals(buildStoreUrl(context, "test.atlas"), shadowOf(context).nextStartedActivity?.dataString)
    }
}
