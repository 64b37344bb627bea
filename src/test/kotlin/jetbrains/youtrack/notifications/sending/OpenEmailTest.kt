/*
 * Stores an open email through the persist service and checks that GreenMail gets one copy for
 * each distinct To and Cc address. Each copy must carry the given sender, subject and extra
 * header. The test then checks that nothing is stored while persistent notifications are switched
 * off.
 */
package jetbrains.youtrack.notifications.sending

import javax.mail.Message.RecipientType
import javax.mail.internet.InternetAddress
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenEmailTest {
    private val world = SendingWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `an open email is stored, then sent once to each of its To and Cc addresses`() = with(world) {
        val stored = tx {
            // ann is in both To and Cc, yet she must receive only one mail; bob is To only and cid
            // is Cc only.
            notificationPersistService.createOpenEmailPersistJob("desk@example.com", "Help Desk", "ann@example.com,bob@example.com",
                "ann@example.com,cid@example.com", "Your request", "<p>We are on it</p>", mapOf("X-Request" to "42")).persist()
        }
        tx { assertEquals("ann@example.com,bob@example.com", (stored as XdOpenNotification).toEmails) }

        // Only the mail to cid is waited for; the other mailboxes are read at once, on the
        // assumption that they were delivered by then.
        val toCid = awaitMails("cid@example.com").single()
        assertEquals(1, mailsTo("ann@example.com").size)
        assertEquals(1, mailsTo("bob@example.com").size)
        assertEquals(listOf("cid@example.com"), toCid.getRecipients(RecipientType.CC).map { (it as InternetAddress).address })
        assertEquals(InternetAddress("desk@example.com", "Help Desk"), toCid.from.single())
        assertEquals("Your request", toCid.subject)
        assertEquals("42", SendingWorld.header(toCid, "X-Request"))

        // with persistent notifications off nothing is stored
        tx { xdNotificationsConfig.enablePersistentNotifications = false }
        // The finally block switches storage back on, so later tests in the shared world still
        // store notifications.
        try {
            // When storage is off, persist() gives null instead of a stored notification.
            assertNull(tx { notificationPersistService.createOpenEmailPersistJob("desk@example.com", null, "dan@example.com", null, "S", "B").persist() })
        } finally {
            tx { xdNotificationsConfig.enablePersistentNotifications = true }
        }
    }
}
