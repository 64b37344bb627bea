/*
 * Starts the example context once before all tests and closes it after them, then tests the
 * persistence entities of notifications. It checks that a stored Jabber notification is found
 * among its recipient's notifications with its text readable back. It checks that a
 * sending-durability restart counts it as sent, how deleting a sender and a recipient affects a
 * notification, and when a custom template's modification time changes. Each test makes users with
 * random logins, so tests do not clash in the shared store.
 */
package jetbrains.youtrack.notifications.persistence

import java.util.UUID
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persist.TextJabberNotificationPersistJob
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.context.ConfigurableApplicationContext

class XdNotificationStorageTest {
    companion object {
        /**
         * Set in `start` before any test runs and closed in `stop` after the last one.
         */
        private lateinit var context: ConfigurableApplicationContext

        @BeforeAll
        @JvmStatic
        fun start() {
            context = example.startContext()
        }

        @AfterAll
        @JvmStatic
        fun stop() = context.close()
    }

    private fun <T> tx(block: () -> T): T = DnqUtils.getTransientStore().transactional { block() }

    private fun user(): XdUser = tx { XdUser.new { login = "n" + UUID.randomUUID().toString().take(6) } }

    @Test
    fun `a stored notification is found by its recipient's notifications and picked up by the sending durability`() {
        val recipient = user()
        // The sending durability is obtained before the notification is stored, so the last
        // assertion shows what `restart` does with a notification newer than the record.
        tx { XdSendingDurability.get() }
        // `persist` returns a more general type, which is cast to the user notification to read it
        // back.
        val stored = tx { TextJabberNotificationPersistJob(recipient, "Build is green").persist() as XdUserNotification }

        tx {
            assertEquals(listOf(stored), recipient.notifications.toList())
            // The content is stored compressed; both the decompressed field and the data mapper's
            // text body give the original string.
            assertEquals("Build is green", stored.decompressedContent)
            assertEquals("Build is green", notificationsDataMapper.read(stored)[textBodyNotificationProperty])
        }
        // Restarting at the current time makes the newest stored notification the last one counted
        // as sent.
        tx { XdSendingDurability.get().restart(System.currentTimeMillis()) }
        assertEquals(stored.entityId.localId, tx { XdSendingDurability.get().lastSentUserNotificationId })
    }

    @Test
    fun `deleting the sender clears it, deleting the recipient deletes the notification`() {
        val recipient = user()
        val sender = user()
        val stored = tx { XdUserNotification.new { this.recipient = recipient; this.sender = sender; timestamp = 1 } }

        // Deleting the sender only clears the link, while deleting the recipient removes the
        // notification from the set of all notifications.
        tx { sender.delete() }
        tx { assertNull(stored.sender) }
        tx { recipient.delete() }
        tx { assertFalse(stored in XdNotification.all()) }
    }

    @Test
    fun `a template's modification time changes with its content only`() {
        val template = tx { XdCustomNotificationTemplate.new("storage-test.ftl", "Hello") }
        val created = tx { template.lastModified }
        // Renaming the template's id leaves `lastModified` as it was.
        tx { template.freemarkerId = "storage-test-renamed.ftl" }
        assertEquals(created, tx { template.lastModified })

        // The pause makes sure the clock has moved by at least a millisecond, so a changed content
        // gives a different time.
        Thread.sleep(2)
        tx { template.content = "Bye" }
        assertNotEquals(created, tx { template.lastModified })
    }
}
