package app.launcher

import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.TestJwt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Each test gets a fresh application in Robolectric, so the component and its database start empty
 * and pro starts unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class ProductRepositoryTest {

    @Test
    fun aStoredPurchaseWithATokenNotSignedByTheBackendIsRefusedAndCleared() {
        val core = LauncherApplication.getOrCreateLauncherComponent(RuntimeEnvironment.getApplication())
        val dao = core.dataBase.purchaseDao()
        // A token for this device, but signed with a key that is not the backend's.
        val forged = TestJwt.sign(TestJwt.newKeys(), JwtKeys.deviceId(core.preferences))
        // Room refuses the main thread, so the insert runs on the IO dispatcher and is awaited.
        runBlocking(Dispatchers.IO) { dao.insertAll(listOf(Product("token-1", "1.iap.pro.lifetime", 1L, "GPA.1", forged, 3))) }
        var stored: Product? = null
        // The observer works asynchronously. Poll up to 100 times, 50 ms apart (about 5 s), and
        // stop as soon as the stored token is cleared.
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            // single() also checks that the refused row is kept, not deleted.
            stored = runBlocking(Dispatchers.IO) { dao.getAll().single() }
            if (stored.jwt == null) break
            Thread.sleep(50)
        }
        // The store observer verified the token, refused it and cleared it; pro stays locked.
        assertEquals("1.iap.pro.lifetime", stored!!.sku)
        assertNull(stored.jwt)
        assertFalse(core.purchaseModel.getState().isPro)
        // The same list verified directly: the purchase counts as bought but not verified.
        val result = ProductRepository.verifyPurchases(core.purchaseModel, core, listOf(Product("t", "1.iap.pro.lifetime", 1L, "o", forged, 3)))
        assertEquals(listOf("1.iap.pro.lifetime"), result.invalidIds)
        assertEquals(emptyList<String>(), result.verifiedIds)
    }
}
