package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.BRException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseModelTest {

    @Test
    fun withNoStoreTheBillingClientAnswersUnpaidAndRestoreFindsNothing() {
        val app = RuntimeEnvironment.getApplication()
        val model = LauncherApplication.getOrCreateLauncherComponent(app).purchaseModel
        // Ten rounds of idling with 20 ms pauses (about 200 ms) let the billing client's failed
        // connection settle before the state is read.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // Status: neither bought nor subscribed, not ready to buy, no product details.
        assertFalse(model.getState().isPro)
        assertFalse(model.getState().isSubscribed)
        assertFalse(model.isReadyToPurchase)
        // Both queries come back empty, for the one-time sku and for the subscription sku alike.
        assertTrue(runBlocking { model.querySkuDetails(listOf(model.iapSku), false) }.isEmpty())
        assertTrue(runBlocking { model.querySkuDetails(listOf(model.getSubscriptionSku()), true) }.isEmpty())
        // The purchase history cannot be read: the store is out of reach.
        assertThrows(BRException::class.java) { runBlocking { model.hasUserFreeTrial() } }
        // Restore tells the user the store could not be reached and leaves pro locked.
        model.restorePurchases()
        // Restore reports through a toast posted on the main looper, so it is idled again before
        // the toast is read.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(app.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast())
        assertFalse(model.getState().isPro)
        // The sku names map to the two pro products; others to none.
        assertEquals(ProProduct.PRO_IAP, model.parseProType(model.iapSku))
        assertEquals(ProProduct.PRO_SUB, model.parseProType(model.getSubscriptionSku()))
        // A sku that is neither of the two pro skus maps to no product, even with the same
        // "1.iap." start.
        assertEquals(null, model.parseProType("1.iap.basic"))
    }
}
