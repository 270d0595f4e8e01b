/*
 * Declares hooks for each stage of an OkHttp [Call]: proxy selection, DNS lookup, socket and TLS
 * connect, connection events, request and response headers and bodies, and the call's end, failure
 * or cancellation. The class holds no state, so one instance can observe many calls. [Factory]
 * lets a separate listener be built for each call, and [NONE] serves when nothing needs observing.
 */
package app.launcher

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Receives the events of a [Call]. Every callback does nothing by default, so a subclass only
 * overrides the events it wants to observe.
 */
abstract class CallEventListener {
    open fun proxySelectStart(call: Call, key: HttpUrl) {
    }

    open fun proxySelectEnd(call: Call, key: HttpUrl, proxies: List<Proxy>) {
    }

    open fun callStart(call: Call) {
    }

    open fun dnsStart(call: Call, domainName: String) {
    }

    open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
    }

    /**
     * An override must accept a null [protocol] here and in connectFailed.
     */
    open fun connectStart(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) {
    }

    open fun secureConnectStart(call: Call) {
    }

    open fun secureConnectEnd(call: Call) {
    }

    open fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
    ) {
    }

    /**
     * Carries the failing address and proxy along with the [IOException], so an override can
     * report which route failed and why.
     */
    open fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
    }

    /**
     * All four connection callbacks take a nullable [Connection], so overrides must not assume one
     * is present.
     */
    open fun connectionRequested(call: Call, connection: Connection?) {
    }

    open fun connectionAcquired(
        call: Call,
        connection: Connection?,
    ) {
    }

    open fun connectionReleased(call: Call, connection: Connection?) {
    }

    open fun connectionClosed(call: Call, connection: Connection?) {
    }

    open fun requestHeadersStart(call: Call, request: Request) {
    }

    open fun requestHeadersResolved(
        call: Call,
        request: Request?,
    ) {
    }

    open fun requestHeadersEnd(call: Call) {
    }

    open fun requestBodyStart(call: Call) {
    }

    /**
     * [byteCount] is a Long, so bodies larger than the Int range are still counted correctly.
     */
    open fun requestBodyEnd(call: Call, byteCount: Long) {
    }

    open fun requestFailed(call: Call, ioe: IOException) {
    }

    open fun responseHeadersStart(call: Call, response: Response) {
    }

    open fun responseHeadersEnd(call: Call, response: Response) {
    }

    open fun responseBodyStart(call: Call) {
    }

    open fun responseBodyEnd(call: Call, byteCount: Long) {
    }

    open fun responseFailed(call: Call, ioe: IOException) {
    }

    open fun callEnd(call: Call) {
    }

    open fun callFailed(call: Call, ioe: IOException) {
    }

    open fun callCanceled(call: Call) {
    }

    open fun callCanceledEnd(call: Call) {
    }

    /**
     * Creates a [CallEventListener] for a [Call].
     */
    fun interface Factory {
        fun create(call: Call): CallEventListener
    }

    companion object {
        /** Listener that ignores every event. */
        @JvmField
        val NONE: CallEventListener =
            object : CallEventListener() {
            }
    }
}
