/*
 * Changes watched issues in one shared SendingWorld and checks what each watcher receives. An HTML
 * watcher gets one mail with threading, project and list headers and both plain and HTML parts,
 * while a watcher whose profile asks for plain text gets the plain part only. Jabber messages go
 * only to watchers who have an account and have not switched Jabber off. Mails are read from
 * GreenMail by waiting, because delivery happens after the change is made. Users and mails stay in
 * the world across both tests.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.notifications.sending.SendingWorld.Companion.header
import jetbrains.youtrack.notifications.sending.SendingWorld.Companion.leafTypes
import jetbrains.youtrack.persistent.profile
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IssueChangeSendingTest {
    private val world = SendingWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `an issue change is mailed to its watchers with its headers, as plain text to who chose it`() = with(world) {
        val author = user("author")
        val html = user("html")
        val plain = user("plain")
        tx { plain.profile.plainTextEmails = true }
        val issue = watchedIssue(author, html, plain)
        val id = tx { issue.idReadable }

        asUser(author) { issue.summary = "Crash on start" }
        val mail = awaitMails(address(html)).single()

        assertEquals("<$id@127.0.0.1>", mail.messageID)
        assertEquals(id, header(mail, "X-YouTrack-Issue"))
        assertEquals(tx { project.name }, header(mail, "X-YouTrack-Project"))
        // The second argument prints the actual header when the match fails; the link must carry
        // an unsubscribe token as a query parameter.
        assertTrue(header(mail, "List-Unsubscribe")!!.matches(Regex("<http://.+/api/unsubscribe\\?token=[^>]+>")), header(mail, "List-Unsubscribe"))
        assertEquals("List-Unsubscribe=One-Click", header(mail, "List-Unsubscribe-Post"))
        assertTrue(header(mail, "List-ID")!!.endsWith("<$id>"))
        assertTrue(mail.subject.contains(id), mail.subject)
        // Leaf parts come depth-first, so the plain text alternative comes before the HTML one.
        assertEquals(listOf("text/plain", "text/html"), leafTypes(mail))
        assertEquals(listOf("text/plain"), leafTypes(awaitMails(address(plain)).single()))

        // the next mail about the issue answers the first one
        asUser(author) { issue.summary = "Crash on every start" }
        // Waits until there are two mails; index 1 is the newer one, since mailsTo lists the
        // oldest first.
        val next = awaitMails(address(html), 2)[1]
        assertEquals("<$id@127.0.0.1>", header(next, "In-Reply-To"))
        assertEquals("<$id@127.0.0.1>", header(next, "References"))
        // A follow-up mail gets its own Message-ID starting with "<Issue", while In-Reply-To and
        // References point at the first mail.
        assertTrue(next.messageID.startsWith("<Issue"), next.messageID)
    }

    @Test
    fun `an issue change goes over Jabber to watchers with Jabber on and an account`() = with(world) {
        val author = user("author")
        val jabberUser = user("jabber") { jabberAccountName = "jabber@$login" }
        val jabberOff = user("jabberOff") { jabberAccountName = "off@$login" }
        val noAccount = user("noAccount")
        tx { jabberOff.profile.disableJabberNotifications = true }
        val issue = watchedIssue(author, jabberUser, jabberOff, noAccount)
        val id = tx { issue.idReadable }

        asUser(author) { issue.summary = "Crash on start" }
        // Waiting for the other watchers' mails lets the change be processed before the final
        // check, so that check cannot pass just because nothing was sent yet.
        awaitMails(address(noAccount))
        awaitMails(address(jabberOff))
        val account = tx { jabberUser.jabberAccountName!! }
        val message = awaitValue("the Jabber message") { jabber.sent.firstOrNull { it.account == account } }

        assertTrue(message.body.contains(id), message.body)
        val offAccount = tx { jabberOff.jabberAccountName!! }
        assertTrue(jabber.sent.none { it.account == offAccount })
    }
}
