// Example host: plays the host application's part for the notifications module and no more.
// It builds the Spring context over the module and the host's stand-in (stubs/), applies the
// refactorings, calls the lifecycle listeners, schedules the cron jobs, exports the JMX beans
// (HostStart), then serves the module's REST resources on 127.0.0.1 at the port from the setting "example.http.port".
package example

import com.sun.net.httpserver.HttpServer
import java.util.UUID
import javax.ws.rs.Path
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.RegisteredService
import jetbrains.youtrack.api.ring.RegisteredServicesDiscovery
import jetbrains.youtrack.api.slack.LocalSlackApplication
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.gaprest.server.EntityMapperResolver
import jetbrains.youtrack.gaprest.server.GapRestFeature
import jetbrains.youtrack.gaprest.server.startRestServer
import jetbrains.youtrack.scheduling.HostStart
import kotlinx.dnq.query.asSequence
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The packages scanned for beans: the module's and the stand-in host's (stubs/). */
val MODULE_PACKAGES = arrayOf("jetbrains", "webr")

fun startContext(): AnnotationConfigApplicationContext = AnnotationConfigApplicationContext(*MODULE_PACKAGES)

/**
 * The REST resources: the Spring beans annotated with @Path (the module's and the host stand-in's user and
 * project resources), JSON by Jackson with the Kotlin module.
 */
fun restConfig(context: ApplicationContext): ResourceConfig = ResourceConfig()
    .registerInstances(*context.getBeansWithAnnotation(Path::class.java).values.toTypedArray())
    .register(JacksonFeature::class.java)
    .register(EntityMapperResolver::class.java)
    .register(GapRestFeature())
    .property(ServerProperties.WADL_FEATURE_DISABLE, true)

/** Serves the REST resources at http://127.0.0.1:[port]/api/ ([port] 0: a free one). */
fun serveRest(context: ApplicationContext, port: Int): HttpServer = startRestServer(restConfig(context), port)

/** A local replacement of the Slack application on [port], registered as the hub's Slack service. */
fun startSlackApplication(context: ApplicationContext, port: Int): LocalSlackApplication {
    val slack = LocalSlackApplication(UUID.randomUUID().toString(), UUID.randomUUID().toString(), port).start()
    context.getBean(RegisteredServicesDiscovery::class.java)
        .register("YouTrack Slack Integration", RegisteredService(slack.serviceId, slack.serviceSecret, slack.url))
    return slack
}

/** The host's administrator [login] (made when missing), who may read and change the application's settings. */
fun administrator(login: String): XdUser = DnqUtils.getTransientStore().transactional {
    (XdUser.all().asSequence().firstOrNull { it.login == login } ?: XdUser.new { this.login = login }).also { admin ->
        listOf(Permission.ADMIN_READ_APP, Permission.ADMIN_UPDATE_APP).forEach { PermissionGrants.grant(admin.entity, it) }
    }
}

fun main() {
    val port = Integer.getInteger("example.http.port", 8080)
    val context = startContext()
    HostStart.start(context)
    administrator(System.getProperty("example.admin.login", "admin"))
    val slack = Integer.getInteger("example.slack.port")?.let { startSlackApplication(context, it) }
    val server = serveRest(context, port)
    println("Example host serving the notifications module on http://127.0.0.1:${server.address.port}/api/")
    Runtime.getRuntime().addShutdownHook(Thread {
        server.stop(0)
        slack?.stop()
        context.close()
    })
}
