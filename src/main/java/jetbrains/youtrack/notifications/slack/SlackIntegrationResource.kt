/*
 * Provides admin endpoints for configuring the Slack integration. GET returns the current
 * application URL to users who may read app settings. POST, for users who may update them, sends
 * the base URL and the hub service credentials to the application's authorize endpoint. It returns
 * the Location header of the reply as a SlackUrl for the client to open. Redirects are
 * deliberately left unfollowed so that header can be read. Every failure is logged and raised as a
 * BadRequestException.
 */
package jetbrains.youtrack.notifications.slack

import java.util.concurrent.TimeUnit

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.Response

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.gap.resource.Resource
import jetbrains.jetpass.api.Service
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.slack.SlackApplicationService
import jetbrains.youtrack.core.security.Permission

import mu.KLogging

import org.glassfish.jersey.client.ClientProperties
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Produces("application/json")
@Path("admin/slack")
class SlackIntegrationResource: Resource<SlackUrl> {

    @Autowired
    private lateinit var ringServiceDiscovery: RingServiceDiscovery

    @Autowired
    private lateinit var slackApplicationService: SlackApplicationService

    companion object : KLogging()

    private val localizer : YouTrackLocalizer
        get () = ServiceLocator.getBean("localizer") as YouTrackLocalizer

    private val httpClient: WebTarget
        get() {
            val client = ClientBuilder.newBuilder()
                .property(ClientProperties.CONNECT_TIMEOUT, TimeUnit.MINUTES.toMillis(1).toInt())
                .property(ClientProperties.READ_TIMEOUT, TimeUnit.MINUTES.toMillis(1).toInt())
                .property(ClientProperties.FOLLOW_REDIRECTS, false)
                .build()
            // Same client setup as the bind resource, but aimed at the authorize path. It throws
            // if the URL is null, which `bind` rules out first.
            return client.target("${slackApplicationService.url!!.trimEnd('/')}/youtrack/authorize");
        }

    @GET
    fun getConfig(): SlackUrl {
        // `false` selects ADMIN_READ_APP, so read-only admins can view the URL.
        assertCanAccess(false)

        // Returns a null url when neither the hub service nor the system property supplies one.
        return SlackUrl(slackApplicationService.url)
    }

    @POST
    fun bind(): SlackUrl {
        // The default `true` requires ADMIN_UPDATE_APP.
        assertCanAccess()

        val appUrl = slackApplicationService.url

        if (!appUrl.isNullOrBlank()) {

            val konnectorService: Service = ringServiceDiscovery.firstByType("YouTrack Slack Integration") ?: run {
                val errorMessage = localizer.localizedMsg("Slack.Cant_find_slack_service_in_hub")
                logger.error(errorMessage)
                throw BadRequestException(errorMessage)
            }

            val formData = MultivaluedHashMap<String, String>()
            formData.add("baseUrl", xdNotificationsConfig.baseUrl)
            formData.add("service.id", konnectorService.id)
            formData.add("service.secret", konnectorService.secret)

            // With redirects off, a 302 from the application arrives here with its Location header
            // instead of being followed.
            val response = httpClient.request().post(Entity.form(formData))

            when {
                // Any 2xx or 3xx status passes. For example, 302 and 200 continue, while 404 or
                // 500 go to the error branch.
                response.statusInfo.family != Response.Status.Family.REDIRECTION
                    && response.statusInfo.family != Response.Status.Family.SUCCESSFUL -> {
                    val errorMessage = localizer.localizedMsg("Slack.Unsupported_status_code_for_further_binding", response.status, response.status)
                    logger.error(errorMessage)
                    response.close()
                    // Self-hosted instances get an extra hint, since the application must be able
                    // to call back to this instance.
                    throw BadRequestException(
                        errorMessage + if (ConfigurationUtil.isYoutrackHosted()) "" else " ${localizer.localizedMsg("Slack.Make_sure_youtrack_can_be_reached_from_the_internet")}")
                }
                else -> {
                    // Only the first Location value is used. A 2xx reply without the header yields
                    // null and takes the error branch below. The response is closed before either
                    // branch.
                    val redirectLocation = response.getHeaders().get("Location")?.first() as String?
                    response.close()
                    if (redirectLocation == null) {
                        // The message includes the application URL, resolved again through the
                        // service.
                        val errorMessage = localizer.localizedMsg("Slack.Cant_determine_redirect_location_from_Slack", slackApplicationService.url)
                        logger.error(errorMessage)
                        throw BadRequestException(errorMessage)
                    } else {
                        return SlackUrl(redirectLocation)
                    }
                }
            }
        } else {
            val msg = localizer.localizedMsg("Slack.Application_url_is_empty")
            logger.error(msg)
            throw BadRequestException(msg)
        }
    }

    /**
     * Throws ForbiddenException when the logged-in user lacks the selected permission.
     */
    private fun assertCanAccess(updateAppPermission: Boolean = true) {
        if (!loggedInUser.hasPermission(if (updateAppPermission) Permission.ADMIN_UPDATE_APP else Permission.ADMIN_READ_APP)) {
            throw ForbiddenException()
        }
    }

}
