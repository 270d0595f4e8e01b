package dralalio.launcher.worker

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Stands in for the custom-icon upload server that CustomIconUploadWorker posts to: a small HTTP
 * server on this machine (JDK com.sun.net.httpserver) that stores the body of every POST to
 * /api/custom-icons and answers 200 (other methods get 405). Point the worker at [url] through the
 * preference CustomIconUploadWorker.KEY_UPLOAD_URL.
 */
class CustomIconUploadServer : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Bodies received, oldest first. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    val url: String
        get() = "http://localhost:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange ->
            exchange.use {
                if (it.requestMethod == "POST") {
                    received.add(it.requestBody.readBytes().toString(Charsets.UTF_8))
                    it.sendResponseHeaders(200, -1)
                } else {
                    it.sendResponseHeaders(405, -1)
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        const val PATH = "/api/custom-icons"
    }
}
