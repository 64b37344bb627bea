package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.UUID
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.scheduling.HostStart
import org.junit.jupiter.api.Assertions.fail
import org.springframework.context.ConfigurableApplicationContext

/**
 * The example host started once for the REST tests (as the host starts it), serving its REST resources on
 * a free port of 127.0.0.1 and sending mail to a local SMTP server ([mail]); with helpers for the store.
 */
object RestHost {
    val mail: GreenMail = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply { start() }

    /** Mail to [mail], sent 100 ms after it is stored. */
    private val settings = mapOf(
        "jetbrains.youtrack.smtp.port" to mail.smtp.port.toString(),
        "jetbrains.youtrack.notification.sending.timeout" to "100",
        "jetbrains.youtrack.notificationjobprocessor.timeout" to "100"
    )

    val context: ConfigurableApplicationContext by lazy {
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            example.startContext().also { HostStart.start(it) }
        } finally {
            settings.keys.forEach { System.clearProperty(it) }
        }
    }

    private val server by lazy { example.serveRest(context, 0) }
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    private val prefix = "r" + UUID.randomUUID().toString().take(6)
    private var issues = 0L

    class Answer(val status: Int, val body: String, val location: String) {
        val json: JsonNode get() = ObjectMapper().readTree(body)
    }

    /** A request to the example host's REST API (path relative to /api/) as [user] (none: anonymous). */
    fun call(method: String, path: String, user: XdUser? = null, body: String? = null): Answer {
        val url = if (path.startsWith("http")) path else "http://127.0.0.1:${server.address.port}/api/$path"
        val request = HttpRequest.newBuilder(URI.create(url))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        user?.let { u -> request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("${tx { u.login }}:".toByteArray())) }
        val answer = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return Answer(answer.statusCode(), answer.body(), answer.headers().firstValue("Location").orElse(""))
    }

    fun <T> tx(block: () -> T): T {
        context
        return DnqUtils.getTransientStore().transactional { block() }
    }

    /** A new user holding [permissions] in every project. */
    fun user(name: String, vararg permissions: Permission): XdUser = tx {
        XdUser.new { login = prefix + name; email = "$prefix$name@example.com" }
            .also { user -> permissions.forEach { PermissionGrants.grant(user.entity, it) } }
    }

    fun project(): XdProject = tx { val name = prefix + (++issues); XdProject.new { this.name = name; shortName = name.uppercase() } }

    fun issue(reporter: XdUser, project: XdProject = project()): XdIssue = tx {
        XdIssue.new { this.project = project; numberInProject = ++issues; this.reporter = reporter; summary = "Crash"; created = 1 }
    }

    /** The first non-null answer of [value], asked again and again for up to 15 seconds. */
    fun <T : Any> awaitValue(what: String, value: () -> T?): T {
        repeat(300) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        return fail("Waited in vain for $what")
    }
}
