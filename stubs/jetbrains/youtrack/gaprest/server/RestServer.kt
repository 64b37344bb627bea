// Stand-in for the host application: its HTTP server for REST resources (one store transaction per request).
package jetbrains.youtrack.gaprest.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors
import javax.ws.rs.Path
import jetbrains.charisma.main.principalManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.filters.AuthIgnored
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.query.asSequence
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import webr.framework.controller.BaseApplication

/**
 * Serves the Jersey application [config] at http://127.0.0.1:[port]/api/ ([port] 0: a free one).
 *
 * Each request runs in one transaction of the entity store, rolled back when the answer is an error
 * (4xx, 5xx), as the user named by HTTP Basic authentication (the stand-in keeps no passwords, so only
 * the login counts). Without credentials only resources marked [AuthIgnored] are served; an unknown login
 * answers 401.
 */
fun startRestServer(config: ResourceConfig, port: Int): HttpServer {
    val open = config.instances.map { it.javaClass }.plus(config.classes)
        .filter { it.isAnnotationPresent(AuthIgnored::class.java) }
        .mapNotNull { it.getAnnotation(Path::class.java)?.value?.trim('/') }
    val container = ContainerFactory.createContainer(JdkHttpHandlerContainer::class.java, config)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/api") { exchange ->
        val path = exchange.requestURI.path.removePrefix("/api").trim('/')
        serve(exchange, authIgnored = open.any { path == it || path.startsWith("$it/") }) { container.handle(exchange) }
    }
    server.start()
    return server
}

private class ErrorAnswered : RuntimeException()

private fun serve(exchange: HttpExchange, authIgnored: Boolean, handle: () -> Unit) {
    BaseApplication.setRequest(exchangeServletRequest(exchange))
    try {
        transientEntityStore.transactional {
            val login = basicLogin(exchange)
            val user = login?.let { l -> XdUser.all().asSequence().firstOrNull { it.login == l }?.entity }
            if (user == null && (login != null || !authIgnored)) {
                exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"host\"")
                exchange.sendResponseHeaders(401, -1)
                exchange.close()
                return@transactional
            }
            runAs(user) { handle() }
            if (exchange.responseCode >= 400) throw ErrorAnswered()
        }
    } catch (_: ErrorAnswered) {
    } finally {
        BaseApplication.setRequest(null)
    }
}

private fun runAs(user: Entity?, block: () -> Unit) {
    if (user == null) return block()
    principalManager.setTemporaryServerPrincipal(user)
    try {
        block()
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }
}

private fun basicLogin(exchange: HttpExchange): String? {
    val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
    if (!header.startsWith("Basic ", ignoreCase = true)) return null
    val decoded = runCatching { String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8) }.getOrNull() ?: return null
    return decoded.substringBefore(':').takeIf { it.isNotEmpty() }
}
