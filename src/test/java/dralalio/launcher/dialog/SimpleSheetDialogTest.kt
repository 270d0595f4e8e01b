/*
 * Walks through two simple sheets on a started home screen. The first starts at the icon pack
 * picker and goes to the get-more sheet, whose positive button starts a store search and closes
 * the sheet. The second is the sheet that the notification access prompt opens, which must show a
 * large image. The dialog manager's current item is cast to ConfigurableDialogItem to check which
 * sheet is up by its title.
 */
package dralalio.launcher.dialog

import android.net.Uri
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimpleSheetDialogTest {

    @Test
    fun theGetMoreIconPacksSheetOpensTheStoreSearchAndCloses() {
        val context = RuntimeEnvironment.getApplication()
        val root = StartExample.startHome("Calculator")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        core.iconPackManager.showIconPackPicker()
        Ui.click(root, context.getString(R.string.dialog_button_get_more_icon_packs))
        // The cast throws if the get-more button opened anything but a configurable sheet.
        val sheet = core.dialogManager.current as ConfigurableDialogItem
        assertEquals(context.getString(R.string.dialog_title_get_more_icon_packs), sheet.title.toString())

        Ui.click(root, context.getString(R.string.dialog_no_icon_pack_positive))
        // Uri.encode escapes the label, so a value with spaces yields %20 in the expected market
        // URL.
        val query = Uri.encode(context.getString(R.string.pref_icon_pack))
        // nextStartedActivity takes the intent Robolectric recorded instead of starting it. A null
        // there fails the comparison through the safe call.
        assertEquals("market://search?q=$query&c=apps", shadowOf(context).nextStartedActivity?.dataString)
        // Pressing the positive button also closed the sheet.
        assertNull(core.dialogManager.current)

        // The prompt for notification access opens a sheet that shows its icon.
        Ui.click(root, context.getString(R.string.notification_access_positive))
        assertEquals(context.getString(R.string.title_missing_notification_access), (core.dialogManager.current as ConfigurableDialogItem).title.toString())
        // A missing large_image_view would throw here, and a view without an image fails the
        // check.
        assertNotNull(root.findViewById<ImageView>(R.id.large_image_view).drawable)
    }
}
