/*
 * Checks that ItemSelectionDialog reports a choice through its listener only when the dialog
 * closes. It tries two modes: a radio list with dismissOnSelect, which closes on a tap, and a
 * checkbox list, which stays open until back is pressed. Both are shown through the component's
 * dialogManager, and its current field tells whether a dialog is still up.
 */
package dralalio.launcher.dialog

import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemSelectionDialogTest {

    @Test
    fun selectionDialogsReturnTheChoiceWhenTheyClose() {
        val root = StartExample.startHome("Calculator")
        val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())

        // Single choice that dismisses on select: tapping a row closes the dialog and reports that row alone.
        var single: Int? = null
        core.dialogManager.show(ItemSelectionDialog<Int>(core) {
            title = "Mode"
            addRadioButton(0, title = "Auto")
            addRadioButton(1, title = "Light")
            addRadioButton(2, title = "Dark")
            // Auto starts selected, so a reported 2 can only come from the tap on Dark.
            updateSelection(0)
            setSingleSelectionListener(dismissOnSelect = true) { single = it }
        })
        Ui.click(root, "Dark")
        assertEquals(2, single)
        // The dialog closed itself on the tap, so no dialog is current any more.
        assertNull(core.dialogManager.current)

        // Several choices: the dialog stays while boxes are toggled and reports all checked on back.
        var many: Collection<String>? = null
        val page = ItemSelectionDialog<String>(core) {
            addCheckbox("a", title = "Alpha")
            addCheckbox("b", title = "Beta")
            addCheckbox("c", title = "Gamma")
            // Beta starts checked, so clicking Alpha checks it and clicking Beta unchecks it. That
            // leaves only a.
            updateSelection("b")
            setSelectionListener { many = it }
        }
        core.dialogManager.show(page)
        Ui.click(root, "Alpha")
        Ui.click(root, "Beta")
        assertSame(page, core.dialogManager.current)
        // Toggling boxes reports nothing while the dialog stays open.
        assertNull(many)
        core.dialogManager.handleBackPress()
        // The UI is idled before the result is read, so work queued by the back press has run.
        Ui.idle(root)
        // The listener gives a Collection, and toSet drops its order before comparing.
        assertEquals(setOf("a"), many?.toSet())
    }
}
