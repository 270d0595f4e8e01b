/*
 * Checks a parsed JWT against a certificate config: the did claim must match, the issuer must be
 * the fixed backend name, and an RSA256 signature over header and payload must verify with the
 * config's public key. Any failure throws; success returns the same token.
 */
package dralalio.launcher.util

import android.util.Base64
import app.launcher.SignatureAlgorithm
import com.auth0.android.jwt.JWT

@Throws(DIDException::class, SIException::class)
fun verify(jwt: JWT, certificate: SignatureAlgorithm.Config): JWT {
    if (jwt.did != certificate.did) {
        throw DIDException()
    }

    if (jwt.issuer != "launcher-backend") {
        throw SIException("issuer invalid.")
    }

    val jwtString = jwt.toString()
    // The signed input is everything before the last dot, so for a token string "h.p.s" only "h.p"
    // is verified.
    val dot = jwtString.indexOfLast { it == '.' }

    if (dot < 0) {
        throw SIException("JWT invalid.")
    }

    val data = try {
        Base64.decode(jwt.signature, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    } catch (ex: IllegalArgumentException) {
        throw SIException("Received bytes didn't correspond to a valid Base64 encoded string.", ex)
    }

    val algorithm = SignatureAlgorithm.RSA256
    val success = algorithm.verify(certificate.publicKey, jwtString.substring(0, dot).toByteArray(), data)

    if (!success) {
        throw SIException("Signature verification failed.")
    }

    return jwt
}

val JWT.did: String? get() = getClaim("did").asString()
