/*
 * Builds compact JWT strings. A header and a claims JSON with device id, issuer and expiry are
 * each base64url-encoded without padding. "header.claims" is signed with SHA256withRSA, and the
 * signature is appended as the third dot-separated segment.
 */
package dralalio.launcher.util

import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature

/** Builds RS256-signed tokens of the backend's shape, signed with a key made here (not the backend's). */
object TestJwt {
    /**
     * A fresh 2048-bit RSA pair on each call, so a second call gives a key the verifier was not
     * configured with.
     */
    fun newKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    fun sign(keys: KeyPair, did: String, issuer: String = "launcher-backend"): String {
        // URL-safe, unwrapped and unpadded, as the JWT compact form requires.
        fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // exp is in seconds, one day (86,400 s) after now.
        val exp = System.currentTimeMillis() / 1000 + 86_400
        val input = b64("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." +
            b64("""{"did":"$did","iss":"$issuer","exp":$exp}""".toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update(input.toByteArray()); sign()
        }
        return input + "." + b64(signature)
    }
}
