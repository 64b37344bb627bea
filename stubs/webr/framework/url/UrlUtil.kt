// Stand-in for the host application: addresses of resources the host serves from its classpath.
package webr.framework.url

object UrlUtil {
    /**
     * The address of the classpath resource [path] under "/static/": relative, or [absolute] under the base
     * URL (setting "jetbrains.youtrack.baseUrl").
     */
    @JvmStatic
    fun getClasspathResourceUri(path: String, absolute: Boolean): String {
        val relative = "/static/" + path.trimStart('/')
        return if (absolute) System.getProperty("jetbrains.youtrack.baseUrl", "http://127.0.0.1:8080").trimEnd('/') + relative else relative
    }
}
