package dralalio.launcher.weather

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stands in for the weather API server that WeatherApi calls: a small HTTP server on this machine
 * (JDK com.sun.net.httpserver) answering GET /api/weather?lat=..&long=..&lang=.. with the forecast
 * JSON (the WeatherData format) that [forecastFor] gives for that place; 404 when it gives none,
 * 401 without "Authorization: Bearer [token]", 400 without coordinates. Point the launcher at [url]
 * through the preferences WeatherApi.KEY_URL and WeatherApi.KEY_TOKEN.
 */
class WeatherServer(private val token: String, private val forecastFor: (latitude: Double, longitude: Double) -> String?) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Places asked for, oldest first. */
    val requests: MutableList<Pair<Double, Double>> = java.util.Collections.synchronizedList(ArrayList())

    val url: String
        get() = "http://localhost:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange ->
            exchange.use {
                val query = (it.requestURI.rawQuery ?: "").split('&').filter { p -> '=' in p }
                    .associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }
                val lat = query["lat"]?.toDoubleOrNull()
                val lng = query["long"]?.toDoubleOrNull()
                when {
                    it.requestMethod != "GET" -> it.sendResponseHeaders(405, -1)
                    it.requestHeaders.getFirst("Authorization") != "Bearer $token" -> it.sendResponseHeaders(401, -1)
                    lat == null || lng == null -> it.sendResponseHeaders(400, -1)
                    else -> {
                        requests.add(lat to lng)
                        val body = forecastFor(lat, lng)?.toByteArray(Charsets.UTF_8)
                        if (body == null) {
                            it.sendResponseHeaders(404, -1)
                        } else {
                            it.responseHeaders.add("Content-Type", "application/json")
                            it.sendResponseHeaders(200, body.size.toLong())
                            it.responseBody.write(body)
                        }
                    }
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        const val PATH = "/api/weather"
    }
}
