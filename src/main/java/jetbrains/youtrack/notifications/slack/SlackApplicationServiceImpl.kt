/*
 * Resolves the Slack integration application's URL. It uses the home URL of the first hub service
 * of the integration type, or otherwise a JVM system property.
 */
package jetbrains.youtrack.notifications.slack

import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.slack.SlackApplicationService

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("slackApplicationService")
class SlackApplicationServiceImpl: SlackApplicationService {

    @Autowired
    private lateinit var ringServiceDiscovery: RingServiceDiscovery

    companion object : KLogging() {
        /**
         * Read once when the companion object is initialized, so later changes to the property are
         * not seen. It is null when the property is unset.
         */
        private val hardCodedSlackURL: String? = System.getProperty("jetbrains.youtrack.notifications.slack.hardCodedSlackURL")
    }

    override val url: String? get() {
        // The property is used only when no service is found or its homeUrl is null. A blank
        // homeUrl is returned as it is.
        return ringServiceDiscovery.firstByType("YouTrack Slack Integration")?.homeUrl ?: hardCodedSlackURL
    }
}
