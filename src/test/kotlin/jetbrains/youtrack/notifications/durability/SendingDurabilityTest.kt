/*
 * Checks that sending survives a stop and that the sending state is read at start. In the first
 * test, a host without HostStart stores a notification for a watcher, and no mail reaches the
 * watcher before it closes. A normally started host must then mail it and move
 * `LastSentUserNotification` to at least the stored id. The SMTP port and timeout properties are
 * set around both hosts and cleared in `finally`. The second test checks the last sent open
 * notification id taken from a system property.
 */
package jetbrains.youtrack.notifications.durability

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import javax.mail.internet.InternetAddress
import jetbrains.youtrack.notifications.durability.OpsWorld.Companion.jmxGet
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SendingDurabilityTest {
    /**
     * Each value is applied as a system property only inside the first test.
     */
    private val settings = mapOf(
        "jetbrains.youtrack.smtp.port" to ServerSetupTest.SMTP.port.toString(),
        "jetbrains.youtrack.notification.sending.timeout" to "200",
        "jetbrains.youtrack.notificationjobprocessor.timeout" to "100"
    )

    @Test
    fun `stored notifications not sent before a stop are sent after the start`() {
        val mail = GreenMail(ServerSetupTest.SMTP).apply { start() }
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            // Without HostStart, the resend at start does not run in this first host.
            val before = OpsWorld(hostStart = false)
            before.tx { XdSendingDurability.get() }
            val author = before.user("author")
            val watcher = before.user("watcher")
            val issue = before.watchedIssue(author, watcher)
            val address = before.tx { watcher.email }
            before.change(author) { issue.summary = "Crash on start" }
            // Waits until the watcher's notification for this issue is stored, and keeps it so its
            // id can be compared later.
            val stored = before.awaitValue("the stored notification") {
                before.tx { XdUserNotification.all().asSequence().firstOrNull { it.issue == issue && it.recipient == watcher } }
            }
            before.close()
            // No mail to the watcher yet, so a mail seen later can only come from the restarted
            // host.
            assertTrue(mail.receivedMessages.none { it.allRecipients.any { r -> (r as InternetAddress).address == address } })

            OpsWorld().use { after ->
                after.await("the mail to the watcher") { mail.receivedMessages.any { it.allRecipients.any { r -> (r as InternetAddress).address == address } } }
                // The audit attribute is a Long, compared with the stored notification's local id.
                assertTrue(jmxGet("NotificationSendingDurabilityAudit", "LastSentUserNotification") as Long >= stored.entityId.localId)
            }
        } finally {
            settings.keys.forEach { System.clearProperty(it) }
            mail.stop()
        }
    }

    @Test
    fun `the last sent open notification id is taken from its setting at the start`() {
        val key = "jetbrains.youtrack.notification.sending.lastSentOpenNotificationId"
        // Set before the host is built, so the start reads 7 from it.
        System.setProperty(key, "7")
        try {
            OpsWorld().use { world -> assertEquals(7L, world.tx { XdSendingDurability.get().lastSentOpenNotificationId }) }
        } finally {
            System.clearProperty(key)
        }
    }
}
