/*
 * Exposes a JSON POST endpoint that binds the current user to the configured Slack application.
 * The bind method reads the user's Ring id, checks that the application url is set and that Ring
 * discovery knows the Slack integration service, then posts a form to that url and relays the
 * reply. Each failed check is logged and becomes a bad request.
 */
package jetbrains.youtrack.notifications.subscribe

import java.util.concurrent.TimeUnit

import javax.ws.rs.BadRequestException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.ring.ringDataStore
import jetbrains.gap.resource.Resource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.slack.SlackApplicationService
import jetbrains.youtrack.notifications.slack.SlackUrl

import mu.KLogging

import org.glassfish.jersey.client.ClientProperties
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Path("userNotifications/subscribe")
@Produces(MediaType.APPLICATION_JSON)
class NotificationTokenResource : Resource<SlackUrl> {

    @Autowired private lateinit var ringServiceDiscovery: RingServiceDiscovery
    @Autowired private lateinit var slackApplicationService: SlackApplicationService

    companion object : KLogging()

    /**
     * Looked up from the service locator on every access rather than injected.
     */
    private val localizer: YouTrackLocalizer get() = ServiceLocator.getBean("localizer") as YouTrackLocalizer

    /**
     * A new client is built on each access, with 60000 ms connect and read timeouts, and redirects
     * are not followed; trailing slashes are trimmed so a url ending in '/' still yields one slash
     * before youtrack/bind.
     */
    private val httpClient: WebTarget
        get() = ClientBuilder.newBuilder()
                .property(ClientProperties.CONNECT_TIMEOUT, TimeUnit.MINUTES.toMillis(1).toInt())
                .property(ClientProperties.READ_TIMEOUT, TimeUnit.MINUTES.toMillis(1).toInt())
                .property(ClientProperties.FOLLOW_REDIRECTS, false)
                .build()
                .target("${slackApplicationService.url!!.trimEnd('/')}/youtrack/bind")

    // Sends the current user's Ring id to the Slack application and returns its response body.
    @POST
    fun bind(): String {
        // The Ring id is read inside a transaction on the transient store.
        val currentUserRingId = DnqUtils.getTransientStore().transactional {
            ringDataStore.getUserRingId(currentUser.get())
        }

        if (slackApplicationService.url.isNullOrBlank()) {
            val msg = localizer.localizedMsg("Slack.Application_url_is_empty")
            logger.error(msg)
            throw BadRequestException(msg)
        }

        // A null result means the Slack integration service is not registered in discovery.
        val slackService = ringServiceDiscovery.firstByType("YouTrack Slack Integration")
        if (slackService == null) {
            val msg = localizer.localizedMsg("Slack.Cant_find_slack_service_in_hub")
            logger.error(msg)
            throw BadRequestException(msg)
        }

        val data = MultivaluedHashMap<String, String>().apply {
            add("baseUrl", xdNotificationsConfig.baseUrl)
            add("service.id", slackService.id)
            add("service.secret", slackService.secret)
            add("user.ringId", currentUserRingId)
        }
        // The client is only built here, after the blank-url check, so the non-null assertion in
        // its getter cannot fail.
        val response = httpClient.request().post(Entity.form(data))
        // Only status 200 counts as success, so any other 2xx is rejected too; the unread response
        // is closed before throwing.
        if (response.status != Response.Status.OK.statusCode) {
            val msg = localizer.localizedMsg("Slack.Unsupported_status_code_for_further_binding", response.status, response.status)
            logger.error(msg)
            response.close()
            throw BadRequestException(msg)
        }
        return response.readEntity(String::class.java)
    }
}
