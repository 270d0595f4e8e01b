/*
 * Adapts the platform's X509TrustManagerExtensions to OkHttp's CertificateChainCleaner.
 * Default.get wraps a trust manager. clean hands the peer chain to checkServerTrusted and returns
 * the chain it gives back, or throws SSLPeerUnverifiedException when the check fails.
 */
package app.launcher

import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * Certificate chain cleaners built on a trust manager.
 */
object TrustManagerCleaners {
    /**
     * Android's own cleaner: X509TrustManagerExtensions checks the chain and returns it cleaned.
     */
    object Default {
        /** Null when the platform's extensions don't support this trust manager. */
        fun get(trustManager: X509TrustManager): CertificateChainCleaner? = try {
            ExtensionsCleaner(trustManager, X509TrustManagerExtensions(trustManager))
        } catch (e: IllegalArgumentException) {
            // The extensions constructor rejects trust managers it cannot work with, and callers
            // then get null instead of an exception.
            null
        }
    }

    private class ExtensionsCleaner(
        private val trustManager: X509TrustManager,
        private val extensions: X509TrustManagerExtensions,
    ) : CertificateChainCleaner() {
        @Suppress("UNCHECKED_CAST")
        override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
            // checkServerTrusted takes an X509Certificate array, so the chain is cast and copied
            // into one.
            val certificates = (chain as List<X509Certificate>).toTypedArray()
            try {
                // The auth type is always passed as RSA, and the hostname goes along with the
                // chain.
                return extensions.checkServerTrusted(certificates, "RSA", hostname)
            } catch (ce: CertificateException) {
                // Rethrown as the exception type OkHttp expects from a failed clean, with the
                // original kept as the cause.
                throw SSLPeerUnverifiedException(ce.message).apply { initCause(ce) }
            }
        }

        /**
         * Cleaners are equal only when they wrap the very same trust manager instance, and
         * hashCode uses that instance's identity hash to match.
         */
        override fun equals(other: Any?): Boolean = other is ExtensionsCleaner && other.trustManager === trustManager

        override fun hashCode(): Int = System.identityHashCode(trustManager)
    }
}
