/*
 * Checks that the pro purchase screen, with no billing store under Robolectric, still shows its
 * sheet, keeps the purchase flow in the not-ready state and stays locked. It also checks that both
 * buy buttons end only in the unavailable message.
 */
package dralalio.launcher.purchase.ui

import common.PurchaseFlow
import dralalio.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseProActivityTest {

    @Test
    fun proScreenShowsItsSheetAndStaysLockedWithoutAStore() {
        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        // Twenty rounds of idling with short sleeps let work from other threads post back to the
        // main looper before the sheet is inspected.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // No store here: no product details, the sheet still shows, pro stays locked.
        assertTrue(activity.sheetContainer.childCount > 0)
        assertEquals(PurchaseFlow.State.BILLING_CLIENT_NOT_READY, activity.flowState)
        assertEquals(PurchaseProActivity.LockState.LOCKED, activity.lockState())
        // Both buy buttons end in the "billing unavailable" message, not in a purchase.
        activity.sheetContainer.findViewById<android.view.View>(R.id.button_primary).performClick()
        activity.sheetContainer.findViewById<android.view.View>(R.id.button_secondary).performClick()
        // The clicks' results are posted to the main looper; idling first lets the toast exist
        // before its text is read.
        ShadowLooper.idleMainLooper()
        assertEquals(PurchaseFlow.State.BILLING_CLIENT_NOT_READY, activity.flowState)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_billing_unavailable), ShadowToast.getTextOfLatestToast())
        assertEquals(PurchaseProActivity.LockState.LOCKED, activity.lockState())
    }
}
