/*
 * Checks that while pro is unpaid, asking the dialog manager to show the usage dialog leaves no
 * dialog open and no usage counter text on screen.
 */
package app.launcher

import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UsageDialogTest {

    @Test
    fun theUsageDialogStaysLockedWhileProIsUnpaid() {
        val root = StartExample.startHome("Calculator")
        val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())
        assertFalse(core.purchaseModel.getState().isPro)
        // A default LauncherModel is passed in, and the dialog manager is expected to drop the
        // dialog at once.
        core.dialogManager.show(LauncherModel())
        // It closes at once without counting: no usage figure is ever shown.
        assertTrue(Ui.waitFor(root) { core.dialogManager.current == null })
        Ui.idle(root)
        val counter = root.findViewById<TextView>(R.id.usage_counter)
        // The counter view may be missing from the layout entirely, which also passes.
        assertTrue(counter == null || counter.text.isNullOrEmpty())
        // This is checked again after the extra idle, so a dialog that reopened late would still
        // fail the test.
        assertEquals(null, core.dialogManager.current)
    }
}
