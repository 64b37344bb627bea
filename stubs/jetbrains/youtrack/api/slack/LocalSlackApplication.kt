// Stand-in for the Slack application the host binds to: a small local replacement of its two YouTrack endpoints.
package jetbrains.youtrack.api.slack

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves, on 127.0.0.1:[port] (0: a free port), `POST /youtrack/authorize` and `POST /youtrack/bind`,
 * both taking a form with `baseUrl`, `service.id` and `service.secret` of the hub service it was set
 * up with (else 403).
 * - authorize answers 302 with the Location where an administrator authorizes the workspace;
 * - bind (also `user.ringId`) records the binding and answers 200 with a JSON body naming it.
 */
class LocalSlackApplication(val serviceId: String, val serviceSecret: String, port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The bindings made: (the YouTrack base URL, the user's hub id). */
    val bindings: MutableList<Pair<String, String>> = CopyOnWriteArrayList()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/youtrack/authorize") { exchange ->
            answer(exchange) { form ->
                val location = "$url/oauth/authorize?state=" + URLEncoder.encode(form.getValue("baseUrl"), Charsets.UTF_8)
                exchange.responseHeaders.add("Location", location)
                exchange.sendResponseHeaders(302, -1)
            }
        }
        server.createContext("/youtrack/bind") { exchange ->
            answer(exchange) { form ->
                val ringId = form["user.ringId"]
                if (ringId.isNullOrBlank()) {
                    exchange.sendResponseHeaders(400, -1)
                } else {
                    bindings.add(form.getValue("baseUrl") to ringId)
                    val body = "{\"userRingId\":\"$ringId\",\"bound\":true}".toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
        }
    }

    fun start(): LocalSlackApplication = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, handle: (Map<String, String>) -> Unit) {
        exchange.use {
            if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            when {
                form["service.id"] != serviceId || form["service.secret"] != serviceSecret -> exchange.sendResponseHeaders(403, -1)
                form["baseUrl"].isNullOrBlank() -> exchange.sendResponseHeaders(400, -1)
                else -> handle(form)
            }
        }
    }
}
