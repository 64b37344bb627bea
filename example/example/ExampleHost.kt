// Example host: plays the host application's part for the notifications module and no more.
// It builds the Spring context over the module and the host's stand-in (stubs/), then serves the
// module's REST resources on 127.0.0.1 at the port from the setting "example.http.port".
package example

import java.net.URI
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The packages the host scans for the module's beans; each folder joins as it enters the build. */
val MODULE_PACKAGES = arrayOf("jetbrains.youtrack.notifications.util")

fun startContext(): AnnotationConfigApplicationContext = AnnotationConfigApplicationContext(*MODULE_PACKAGES)

fun main() {
    val port = Integer.getInteger("example.http.port", 8080)
    val context = startContext()
    val resources = ResourceConfig()
    val server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:$port/api/"), resources)
    println("Example host serving the notifications module on http://127.0.0.1:$port/api/")
    Runtime.getRuntime().addShutdownHook(Thread {
        server.stop(0)
        context.close()
    })
}
