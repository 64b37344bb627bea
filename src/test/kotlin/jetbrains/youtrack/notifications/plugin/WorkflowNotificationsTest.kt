/*
 * Tests the workflow notification calls made as one acting user: `notify` on users, `sendJabber`,
 * `notifyAllUsers` on a group and `sendMail`. It checks which mails reach each address and in what
 * order. A subject with a line break, a plain own change and a banned user get nothing, while an
 * own change sent with the extra flag and a mail sent with `sendMail` do arrive. It also checks
 * the sender and reply-to addresses, the MIME leaf types and the Jabber message.
 */
package jetbrains.youtrack.notifications.plugin

import javax.mail.internet.InternetAddress
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.sending.SendingWorld
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WorkflowNotificationsTest {
    private val world = SendingWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `workflow mail and Jabber skip banned users and own changes unless allowed`() = with(world) {
        val actor = user("actor")
        // The Jabber account is what the sent message is matched by at the end.
        val other = user("other") { jabberAccountName = "other@jabber.example.com" }
        val banned = user("banned") { this.banned = true }
        // The group holds the banned user too, so the team mail shows that banned members are
        // skipped.
        val group = tx { XdUserGroup.new { name = "Team" }.also { it.users.add(actor); it.users.add(other); it.users.add(banned) } }
        // These addresses apply only to the mail that is passed the project.
        tx { project.fromEmail = "team@example.com"; project.replyToEmail = "support@example.com" }

        asUser(actor) {
            // A subject containing a line break is expected never to arrive.
            other.notify("Broken\nsubject", "never sent")
            actor.notify("Own change", "skipped: the actor does not want mail on own changes")
            // The third argument lets the actor get mail about their own change.
            actor.notify("Own change anyway", "<b>sent</b>", true)
            banned.notify("Banned", "skipped")
            other.notify("Hello", "<p>Hello <b>there</b></p>")
            other.notify("From the project", "<p>x</p>", false, project)
            other.sendJabber("Ping")
            group.notifyAllUsers("To the team", "<p>All</p>")
            actor.sendMail("Mail", "sent: no sender, so no own change")
        }

        // Mails are awaited by address and expected count, and compared in sending order.
        val toActor = awaitMails(address(actor), 2)
        val toOther = awaitMails(address(other), 3)
        assertEquals(listOf("Own change anyway", "Mail"), toActor.map { it.subject })
        assertEquals(listOf("Hello", "From the project", "To the team"), toOther.map { it.subject })
        // Nothing is stored for the banned user at all, not even an unsent notification.
        assertEquals(0, tx { XdUserNotification.all().asSequence().count { it.recipient == banned } })

        val hello = toOther[0]
        // Without a project, mail comes from the global notification address.
        assertEquals(tx { xdNotificationsConfig.fromEmail }, (hello.from.single() as InternetAddress).address)
        // An HTML body is sent as plain-text and HTML parts, in that order.
        assertEquals(listOf("text/plain", "text/html"), SendingWorld.leafTypes(hello))
        val fromProject = toOther[1]
        assertEquals("team@example.com", (fromProject.from.single() as InternetAddress).address)
        assertEquals("support@example.com", (fromProject.replyTo.single() as InternetAddress).address)
        assertEquals("Ping", awaitValue("the Jabber message") { jabber.sent.firstOrNull { it.account == "other@jabber.example.com" } }.body)
    }
}
