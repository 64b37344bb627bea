/*
 * Handles unsubscribe links with a signed token, skipping the authentication filters. The token is
 * parsed into a user and an optional issue, and the request is redirected under the servlet
 * context path. Without an issue, the user's email notifications are switched off. With an issue,
 * a logged-in signer is sent to the settings page to mute it; otherwise the thread is muted
 * directly. Changes are queued as background jobs, so the redirect does not wait for them.
 */
package jetbrains.youtrack.notifications.gaprest

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.exodus.core.execution.Job
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.gaprest.filters.AuthIgnored
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.security.entitySigningService
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@Path("unsubscribe")
@AuthIgnored
class UnsubscribeResource : Resource<Entity> {
    companion object : KLogging()

    /**
     * Both verbs return a 307 temporary redirect; a missing token leads to /error.
     */
    @GET fun getUnsubscribe(@QueryParam("token") token: String?, @Context request: HttpServletRequest): Response {
        return Response.temporaryRedirect(URI(request.contextPath + getRedirectUri(token))).build()
    }

    /**
     * Delegates to the GET handler, so both verbs behave identically.
     */
    @POST fun postUnsubscribe(@QueryParam("token") token: String?, @Context request: HttpServletRequest): Response {
        return getUnsubscribe(token, request)
    }

    // The signed user, if logged in, is sent to the notification settings; otherwise the change is applied in the background
    private fun getRedirectUri(token: String?) =
            if (token == null) {
                "/error"
            } else {
                val (user, issue) = entitySigningService.parseSign(token, XdIssue, true)
                if (issue == null) {
                    async { userProfileService.getNotificationsProfile(user).emailNotificationsEnabled = false }
                    "/unsubscribed"
                } else {
                    // The mute is left to the user's own settings page, with the issue id passed
                    // in the mute parameter, only when the signer is the session user.
                    if (user == xdLoggedInUser) {
                        "/users/?tab=notifications&mute=${issue.xdId}"
                    } else {
                        async { userProfileService.getNotificationsProfile(user).muteThread(issue) }
                        "/unsubscribed"
                    }
                }
            }

    /**
     * The job runs later, outside this request, so it opens its own transactional store session.
     */
    private fun async(job: () -> Unit) {
        userActionJobProcessor.queue(object : Job() {
            override fun execute() {
                try {
                    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                        job()
                    }
                } catch (e: Exception) {
                    logger.error("Failed to unsubscribe", e)
                }
            }
        })
    }
}
