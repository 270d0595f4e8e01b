/*
 * OkHttp Platform that hands TLS setup and ALPN reads to the first socket adapter that recognises
 * a given SSLSocket. Adapters are tried in a fixed priority order and filtered once to those the
 * device supports. Chain cleaning prefers TrustManagerCleaners, and the cleartext decision comes
 * from NetworkSecurityPolicy.
 */
package app.launcher

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.tls.CertificateChainCleaner

class TlsPlatform : Platform() {
    /**
     * The filter runs once, at construction, so an adapter unsupported at that moment is never
     * consulted later.
     */
    private val socketAdapters = listOfNotNull(
        Android10SocketAdapter.buildIfSupported(),
        DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory),
        DeferredSocketAdapter(ConscryptSocketAdapter.factory),
        DeferredSocketAdapter(BouncyCastleSocketAdapter.factory)
    ).filter { it.isSupported() }

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        // With no matching adapter the socket keeps its default TLS settings.
        val socketAdapter = socketAdapters.firstOrNull { it.matchesSocket(sslSocket) }
            ?: return

        return socketAdapter.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    /**
     * Null when no adapter matches or the matching adapter reports no protocol.
     */
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
        socketAdapters.firstOrNull { it.matchesSocket(sslSocket) }?.getSelectedProtocol(sslSocket)

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // Falls back to the base Platform cleaner when TrustManagerCleaners.Default returns null
        // for this trust manager.
        return TrustManagerCleaners.Default.get(trustManager)
            ?: super.buildCertificateChainCleaner(trustManager)
    }

    @SuppressLint("NewApi")
    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }

    companion object {
        /**
         * SUPPORTED is computed once when the companion object initialises, and requires Android
         * at API 29 or later.
         */
        private val SUPPORTED: Boolean = isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        val isSupported: Boolean
            get() = SUPPORTED

        fun buildIfSupported(): Platform? = when {
            isSupported -> TlsPlatform()
            else -> null
        }
    }
}
