/*
 * Links the current user's hub account to the Slack integration application. The handler reads the
 * user's hub id inside a transaction and finds the integration service registered in the hub. It
 * then posts the notifications base URL, the service id and secret, and the user id as a form to
 * the application's bind endpoint, and returns the reply body as a string. A missing application
 * URL, a missing hub service or any reply other than 200 is logged and raised as a
 * BadRequestException.
 */
package jetbrains.youtrack.notifications.slack

import java.util.concurrent.TimeUnit

import javax.ws.rs.BadRequestException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.ring.ringDataStore
import jetbrains.gap.resource.Resource
import jetbrains.jetpass.api.Service
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.slack.SlackApplicationService
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider

import mu.KLogging

import org.glassfish.jersey.client.ClientProperties
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Produces("application/json")
@Path("userNotifications/subscribe")
class NotificationTokenResource : Resource<SlackUrl> {

    @Autowired
    private lateinit var ringServiceDiscovery: RingServiceDiscovery

    @Autowired
    private lateinit var slackApplicationService: SlackApplicationService

    companion object : KLogging()

    /**
     * Fetched from the service locator on every access rather than injected.
     */
    private val localizer : YouTrackLocalizer
        get () = ServiceLocator.getBean("localizer") as YouTrackLocalizer

    private val httpClient: WebTarget
        get() {
            // Each access builds a new client, with connect and read timeouts of one minute (60000
            // ms) and redirects not followed.
            val client = ClientBuilder.newBuilder()
                    .property(ClientProperties.CONNECT_TIMEOUT, TimeUnit.MINUTES.toMillis(1).toInt())
                    .property(ClientProperties.READ_TIMEOUT, TimeUnit.MINUTES.toMillis(1).toInt())
                    .property(ClientProperties.FOLLOW_REDIRECTS, false)
                    .build()
            return client.target("${slackApplicationService.url!!.trimEnd('/')}/youtrack/bind");
        }

    @POST
    fun bind(): String {
        // The hub id lookup needs a transaction, and the query-cancelling policy may be null. The
        // result is cast to String, so a non-string value fails here.
        val ringUserId = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) { ringDataStore.getUserRingId(currentUser.get()) } as String
        // The getter queries hub discovery again, so this value and the one `httpClient` reads
        // come from separate lookups.
        val appUrl = slackApplicationService.url

        if (!appUrl.isNullOrBlank()) {

            // The `run` block always throws, so `konnectorService` is never null past this point.
            val konnectorService: Service = ringServiceDiscovery.firstByType("YouTrack Slack Integration") ?: run {
                val errorMessage = localizer.localizedMsg("Slack.Cant_find_slack_service_in_hub")
                logger.error(errorMessage)
                throw BadRequestException(errorMessage)
            }

            val formData = MultivaluedHashMap<String, String>()
            formData.add("baseUrl", xdNotificationsConfig.baseUrl)
            formData.add("service.id", konnectorService.id)
            formData.add("service.secret", konnectorService.secret)
            formData.add("user.ringId", ringUserId)

            // The request is sent synchronously and blocks for up to the one-minute timeouts.
            val response = httpClient.request().post(Entity.form(formData))

            when {
                // Only exactly 200 is accepted. A 204 or a redirect also fails, and the response
                // is closed before throwing so the connection is released.
                response.status != Response.Status.OK.statusCode -> {
                    val errorMessage = localizer.localizedMsg("Slack.Unsupported_status_code_for_further_binding", response.status, response.status)
                    logger.error(errorMessage)
                    response.close()
                    throw BadRequestException(errorMessage)
                }
                else -> return response.readEntity(String::class.java)
            }

        } else {
            // Reached when the URL is null or only whitespace.
            val msg = localizer.localizedMsg("Slack.Application_url_is_empty")
            logger.error(msg)
            throw BadRequestException(msg)
        }
    }
}
