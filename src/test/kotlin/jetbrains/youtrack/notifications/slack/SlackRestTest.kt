/*
 * Tests the admin/slack and userNotifications/subscribe REST calls against a local Slack
 * application that is registered as a discovered service. withSlack registers the service with a
 * chosen secret, runs the test body, then unregisters the service and stops the application in a
 * finally block. The application itself is always started with "secret", so passing any other
 * secret makes the two disagree. The second test relies on that to get 400 answers.
 */
package jetbrains.youtrack.notifications.slack

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.api.ring.RegisteredService
import jetbrains.youtrack.api.ring.RegisteredServicesDiscovery
import jetbrains.youtrack.api.slack.LocalSlackApplication
import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP
import jetbrains.youtrack.notifications.gaprest.RestHost
import jetbrains.youtrack.notifications.gaprest.RestHost.call
import jetbrains.youtrack.notifications.gaprest.RestHost.tx
import jetbrains.youtrack.notifications.gaprest.RestHost.user
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 15: admin/slack and userNotifications/subscribe against a local Slack application. */
class SlackRestTest {
    /**
     * This user holds both the read and the update application permissions, which the POST calls
     * need.
     */
    private val admin = user("slackAdmin", ADMIN_READ_APP, ADMIN_UPDATE_APP)

    private fun <T> withSlack(secret: String = "secret", block: (LocalSlackApplication) -> T): T {
        val slack = LocalSlackApplication("slack-service", "secret").start()
        val discovery = RestHost.context.getBean(RegisteredServicesDiscovery::class.java)
        val service = RegisteredService("slack-service", secret, slack.url)
        discovery.register("YouTrack Slack Integration", service)
        try {
            return block(slack)
        } finally {
            discovery.unregister(service)
            slack.stop()
        }
    }

    @Test
    fun `an administrator gets the Slack authorization location and a user binds to Slack`() = withSlack { slack ->
        assertEquals(slack.url, call("GET", "admin/slack", admin).json["url"].asText())

        val authorize = call("POST", "admin/slack", admin)
        assertEquals(200, authorize.status, authorize.body)
        // The authorization location lies under the application's URL and carries a state
        // parameter.
        assertTrue(authorize.json["url"].asText().startsWith("${slack.url}/oauth/authorize?state="))
        assertEquals("slack-integration-config", authorize.json["id"].asText())

        val bound = call("POST", "userNotifications/subscribe", admin)
        assertEquals(200, bound.status, bound.body)
        val ringId = tx { ringDataStore.getUserRingId(admin.entity) }!!
        assertEquals(ringId, bound.json["userRingId"].asText())
        // The local application records each binding, and the second item of the pair is the
        // user's ring id.
        assertEquals(ringId, slack.bindings.single().second)
    }

    @Test
    fun `Slack refusing the service, a missing application and missing rights answer 400 and 403`() {
        withSlack(secret = "wrong") {
            // With the secrets disagreeing, both calls answer 400.
            assertEquals(400, call("POST", "admin/slack", admin).status)
            assertEquals(400, call("POST", "userNotifications/subscribe", admin).status)
        }
        // Here withSlack has already unregistered the service, so there is no application and the
        // call answers 400.
        assertEquals(400, call("POST", "admin/slack", admin).status)
        val reader = user("slackReader", ADMIN_READ_APP)
        // The read permission alone is not enough for POST, and a user with no permissions is
        // refused even the GET.
        assertEquals(403, call("POST", "admin/slack", reader).status)
        assertEquals(403, call("GET", "admin/slack", user("slackNobody")).status)
    }
}
