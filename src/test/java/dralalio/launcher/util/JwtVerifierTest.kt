package dralalio.launcher.util

import app.launcher.SignatureAlgorithm
import com.auth0.android.jwt.JWT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JwtVerifierTest {

    @Test
    fun onlyATokenForThisDeviceFromTheBackendSignedWithTheKeyPasses() {
        val keys = TestJwt.newKeys()
        val config = SignatureAlgorithm.Config("device-1", keys.public)
        // Signed with the configured key, right device and issuer: accepted.
        val good = JWT(TestJwt.sign(keys, "device-1"))
        // On success the same token comes back.
        assertEquals(good, verify(good, config))
        // Another device, another issuer, another key: each refused.
        assertThrows(DIDException::class.java) { verify(JWT(TestJwt.sign(keys, "device-2")), config) }
        assertThrows(SIException::class.java) { verify(JWT(TestJwt.sign(keys, "device-1", "someone-else")), config) }
        assertThrows(SIException::class.java) { verify(JWT(TestJwt.sign(TestJwt.newKeys(), "device-1")), config) }
        // A token whose signature part was altered is refused too.
        val tampered = TestJwt.sign(keys, "device-1").dropLast(4) + "AAAA"
        assertThrows(SIException::class.java) { verify(JWT(tampered), config) }
    }
}
