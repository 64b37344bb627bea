/*
 * Drives bounce handling end to end against a local SQS server, a GreenMail SMTP server and one
 * OpsWorld host shared by all three tests. The property map is set before `world` is built, so the
 * host starts with the queue, credentials, region and SMTP port already in place. The first test
 * queues one bounce and one malformed message and fires one poll. It then checks that the bounced
 * user is blocked and skipped by notifications, and that a new address unblocks them. The other
 * tests cover the JMX audit bean and the Message-ID that the SES-aware sender sets.
 */
package jetbrains.youtrack.notifications.awsses

import com.google.gson.Gson
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import jetbrains.youtrack.awsses.LocalSqsServer
import jetbrains.youtrack.notifications.durability.OpsWorld
import jetbrains.youtrack.notifications.durability.OpsWorld.Companion.jmxCall
import jetbrains.youtrack.notifications.durability.OpsWorld.Companion.jmxGet
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.profile
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EmailBouncesTest {
    private val sqs = LocalSqsServer()
    /**
     * `onEach` sets every entry as a system property while the field initialises. `world` is
     * declared below it, so these values exist before the host context starts.
     */
    private val settings = mapOf(
        "jetbrains.youtrack.awsses.queue" to sqs.queueUrl("bounces"),
        "jetbrains.youtrack.awsses.accessKey" to "key",
        "jetbrains.youtrack.awsses.secretKey" to "secret",
        "jetbrains.youtrack.awsses.configuration" to "eu-west-1",
        "jetbrains.youtrack.smtp.port" to ServerSetupTest.SMTP.port.toString()
    ).onEach { (key, value) -> System.setProperty(key, value) }
    private val world = OpsWorld()

    @AfterAll
    fun close() {
        world.close()
        sqs.close()
        // Clears every property set above, so later test classes in the same JVM start without
        // them.
        settings.keys.forEach { System.clearProperty(it) }
    }

    /**
     * The bounce is JSON nested as a string inside the outer JSON's "Message" field. Its status
     * "5.1.1" and diagnostic code "smtp; 550 unknown user", joined by one space, give the block
     * reason expected below.
     */
    private fun bounce(address: String) = Gson().toJson(mapOf("Type" to "Notification", "Message" to Gson().toJson(mapOf(
        "notificationType" to "Bounce",
        "bounce" to mapOf("bounceType" to "Permanent", "feedbackId" to "f-1",
            "bouncedRecipients" to listOf(mapOf("emailAddress" to address, "status" to "5.1.1", "diagnosticCode" to "smtp; 550 unknown user")))))))

    @Test
    fun `bounces from the queue block the address, its user gets no notifications, a new address unblocks`() {
        val author = world.user("author")
        val bounced = world.user("bounced")
        val watcher = world.user("watcher")
        val issue = world.watchedIssue(author, bounced, watcher)
        sqs.send("bounces", bounce(world.tx { bounced.email!! }))
        // A message that is not JSON at all. The queue size of 0 after the poll shows that it is
        // removed too, and that the valid bounce is still handled.
        sqs.send("bounces", "not a notification")

        // `fire` runs one poll immediately rather than waiting for the schedule.
        world.context.getBean(BouncePollingScheduling::class.java).fire()
        assertEquals(0, sqs.size("bounces"))
        world.tx {
            // `takeIf` yields null unless the profile is blocked, so one assertion checks both the
            // flag and the exact reason.
            assertEquals("5.1.1 smtp; 550 unknown user", bounced.profile.emailBlockReason.takeIf { bounced.profile.emailBlocked })
            assertFalse(watcher.profile.emailBlocked)
        }

        world.change(author) { issue.summary = "Crash on start" }
        // Waiting for the watcher's notification first shows that the change was analysed. Without
        // it, the absence check for the bounced user could pass only because nothing had run yet.
        world.await("the watcher's notification") { world.tx { XdUserNotification.all().asSequence().any { it.issue == issue && it.recipient == watcher } } }
        assertFalse(world.tx { XdUserNotification.all().asSequence().any { it.issue == issue && it.recipient == bounced } })

        // Prefixing "new-" gives the user a different address, and the block does not carry over
        // to it.
        world.tx { bounced.email = "new-" + bounced.email }
        assertFalse(world.tx { bounced.profile.emailBlocked })
    }

    @Test
    fun `the JMX audit lists, blocks and unblocks addresses`() {
        val user = world.user("audited")
        val address = world.tx { user.email!! }
        // Reads the JMX attribute afresh on each call, so it reflects every block and unblock made
        // before it.
        fun listed() = address in (jmxGet("BlockedEmailsAudit", "BlockedEmails") as Set<*>)

        jmxCall("BlockedEmailsAudit", "blockEmail", address)
        assertTrue(listed())
        assertTrue(world.tx { user.profile.emailBlocked })
        jmxCall("BlockedEmailsAudit", "unblockEmail", address)
        assertFalse(listed())
    }

    @Test
    fun `with the SES configuration the mail sender takes the Message-ID from the server's reply`() {
        val mail = GreenMail(ServerSetupTest.SMTP).apply { start() }
        try {
            // The bean named "mailSender" is expected to be the SES-aware sender, because the SES
            // properties are set.
            val sender = world.context.getBean("mailSender") as AwsSesAwareJavaMailSender
            val message = MimeMessage(Session.getInstance(System.getProperties())).apply {
                setFrom(InternetAddress("youtrack@example.com"))
                setRecipient(javax.mail.Message.RecipientType.TO, InternetAddress("user@example.com"))
                subject = "Bounce me"
                setText("text")
            }
            sender.send(message)
            assertEquals(1, mail.receivedMessages.size)
            // The Message-ID must end in "@eu-west-1.amazonses.com", which uses the region from
            // the configuration property. The id itself is passed as the failure message.
            assertTrue(message.messageID.matches(Regex("<\\S+@eu-west-1\\.amazonses\\.com>")), message.messageID)
        } finally {
            mail.stop()
        }
    }
}
