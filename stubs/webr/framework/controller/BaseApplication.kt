// Stand-in for the host application: the HTTP request the current thread is serving.
package webr.framework.controller

import javax.servlet.http.HttpServletRequest

object BaseApplication {
    private val request = ThreadLocal<HttpServletRequest?>()

    /**
     * The request being served on this thread. Like the host's own (Java) accessor it is typed for callers
     * that run within a request, and gives null on threads that serve none.
     */
    @JvmStatic
    fun getRequest(): HttpServletRequest = uncheckedRequest(request.get())

    @JvmStatic
    fun setRequest(value: HttpServletRequest?) {
        if (value == null) request.remove() else request.set(value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> uncheckedRequest(value: HttpServletRequest?): T = value as T
}
