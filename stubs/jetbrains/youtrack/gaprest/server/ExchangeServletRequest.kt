// Stand-in for the host application: the servlet view of an HTTP request its REST resources are given.
package jetbrains.youtrack.gaprest.server

import com.sun.net.httpserver.HttpExchange
import java.lang.reflect.Proxy
import java.net.URLDecoder
import java.util.Collections
import javax.servlet.http.HttpServletRequest

/**
 * An [HttpServletRequest] over [exchange]: method, URI, query parameters and headers. The host's web
 * application sits at the server root, so the context path is "".
 */
fun exchangeServletRequest(exchange: HttpExchange): HttpServletRequest {
    val query = exchange.requestURI.rawQuery
    // Parameters here come only from the query string; a servlet container also fills them from a
    // posted form body.
    val parameters: Map<String, Array<String>> = (query ?: "").split('&').filter { it.isNotEmpty() }
        .map { part ->
            val eq = part.indexOf('=')
            val name = if (eq < 0) part else part.substring(0, eq)
            val value = if (eq < 0) "" else part.substring(eq + 1)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        .groupBy({ it.first }, { it.second })
        .mapValues { it.value.toTypedArray() }

    // Any request method not listed below throws here, whereas a servlet container answers every
    // HttpServletRequest method, such as getAttribute or getInputStream.
    return Proxy.newProxyInstance(HttpServletRequest::class.java.classLoader, arrayOf(HttpServletRequest::class.java)) { proxy, method, args ->
        when (method.name) {
            "getParameter" -> parameters[args[0] as String]?.firstOrNull()
            "getParameterValues" -> parameters[args[0] as String]
            "getParameterMap" -> parameters
            "getParameterNames" -> Collections.enumeration(parameters.keys)
            "getHeader" -> exchange.requestHeaders.getFirst(args[0] as String)
            "getHeaders" -> Collections.enumeration(exchange.requestHeaders[args[0] as String] ?: emptyList())
            "getHeaderNames" -> Collections.enumeration(exchange.requestHeaders.keys)
            "getMethod" -> exchange.requestMethod
            "getRequestURI" -> exchange.requestURI.rawPath
            "getQueryString" -> query
            "getContextPath" -> ""
            "getRemoteAddr" -> exchange.remoteAddress.address.hostAddress
            "toString" -> "${exchange.requestMethod} ${exchange.requestURI}"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            else -> throw UnsupportedOperationException("HttpServletRequest.${method.name} is not offered by the host stand-in")
        }
    } as HttpServletRequest
}
