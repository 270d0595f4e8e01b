/*
 * Checks that tapping an app row on the home list starts that app. A custom shadow turns
 * LauncherApps.startMainActivity into an ordinary startActivity, so the started intent can be read
 * back. The test finds the row by its text, climbs to its clickable parent, clicks it and checks
 * the started component.
 */
package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.view.View
import android.widget.TextView
import dralalio.launcher.StartExample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowLooper

/**
 * Registering the shadow in Config applies it to every LauncherApps call in this class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LaunchItemTest.StartingLauncherApps::class])
class LaunchItemTest {

    /** Stands in for the system's part of LauncherApps.startMainActivity, which Robolectric leaves out: the activity is started. */
    @Implements(LauncherApps::class)
    class StartingLauncherApps : ShadowLauncherApps() {
        @Implementation
        protected fun startMainActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
            // NEW_TASK is added because the start comes from the application context, not from an
            // activity.
            RuntimeEnvironment.getApplication().startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts)
        }
    }

    @Test
    fun aTapOnAnAppInTheListStartsIt() {
        val root = StartExample.startHome("Calculator", "Maps")
        StartExample.touchScrollbar(root)
        var row: View? = findText(root, "maps")
        // The text view itself has no click listener, so the loop climbs parents until it reaches
        // the clickable row, or null.
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        assertNotNull(StartExample.labels(root).toString(), row)
        row!!.performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ComponentName("test.maps", "test.maps.MainActivity"), started?.component)
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string, visible
     * or not.
     */
    private fun findText(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text?.toString() == text }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
