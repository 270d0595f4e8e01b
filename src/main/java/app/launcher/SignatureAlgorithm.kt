package app.launcher

import java.security.PublicKey
import java.security.Signature

/** Signature checks of the backend's tokens (JWT). */
enum class SignatureAlgorithm(private val jcaName: String) {
    RSA256("SHA256withRSA");

    fun verify(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance(jcaName).run {
            initVerify(publicKey)
            update(data)
            verify(signature)
        }

    /** The key the tokens must be signed with and the device id they must name. */
    class Config(val did: String, val publicKey: PublicKey)
}
