/*
 * Runs the host in RestHost and tests its notification REST resources over HTTP. It covers stored
 * open-email jobs listed by issue, a user's stored notifications, and unsubscribe links taken from
 * a delivered email or built from a signed token. Each test makes its own users and issues with
 * RestHost helpers and persists jobs inside `tx`. It then sends requests with `call`, which signs
 * in with Basic credentials (the login and an empty password) and never follows redirects, so 307
 * answers and their Location are checked directly. Mail delivery and profile changes happen later,
 * so they are polled with `awaitValue` for up to 15 seconds.
 */
package jetbrains.youtrack.notifications.gaprest

import java.net.URI
import javax.mail.internet.InternetAddress
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.notifications.gaprest.RestHost.awaitValue
import jetbrains.youtrack.notifications.gaprest.RestHost.call
import jetbrains.youtrack.notifications.gaprest.RestHost.tx
import jetbrains.youtrack.notifications.gaprest.RestHost.user
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.security.SignatureDuration
import jetbrains.youtrack.security.entitySigningService
import jetbrains.youtrack.security.urlEncode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 4, 9 and 10: open notifications, a user's notifications and the unsubscribe link. */
class NotificationsRestTest {
    /**
     * RestHost.user grants ADMIN_READ_APP in every project, so this user passes the access checks
     * that plain users created without permissions fail below.
     */
    private val admin = user("notificationsAdmin", ADMIN_READ_APP)

    @Test
    fun `stored open notifications are listed for administrators, by issue`() {
        val issue = RestHost.issue(admin)
        // The issue is passed as the job's last argument, and the listing below is filtered by
        // that issue, so exactly this job's recipient is expected.
        tx { notificationPersistService.createOpenEmailPersistJob("from@example.com", "Support", "to@example.com", null, "Re: crash", "<p>Fixed</p>", null, issue).persist() }

        // Entity properties such as `idReadable` are read inside `tx`, because the store needs a
        // transaction; the same holds for `login` and `xdId` below.
        val listed = call("GET", "openNotifications?container=${tx { issue.idReadable }}", admin)
        // The response body is the assertion message, so a failure shows what the server answered.
        assertEquals(200, listed.status, listed.body)
        assertEquals(listOf("to@example.com"), listed.json.map { it["toEmails"].asText() })
        assertEquals("from@example.com", listed.json[0]["fromEmail"].asText())
        // A user holding no permission is refused with 403 even without a container filter.
        assertEquals(403, call("GET", "openNotifications", user("notAdmin")).status)
    }

    @Test
    fun `a user's notifications are listed for the user and for administrators only`() {
        val recipient = user("recipient")
        // The admin is passed as the sender, which is checked through the `sender.id` of the
        // listed item.
        tx { notificationPersistService.createEmailPersistJob(recipient, admin, null, "Hello", "<p>Body</p>").persist() }
        val path = "users/${tx { recipient.login }}/notifications"

        val own = call("GET", path, recipient)
        assertEquals(200, own.status, own.body)
        assertEquals(1, own.json.size())
        assertEquals(tx { admin.xdId }, own.json[0]["sender"]["id"].asText())
        // An administrator gets the same single notification, while any other plain user is
        // refused.
        assertEquals(1, call("GET", path, admin).json.size())
        assertEquals(403, call("GET", path, user("otherUser")).status)
    }

    @Test
    fun `the unsubscribe link of an email turns the user's email notifications off`() {
        val reader = user("unsubscriber")
        // RestHost.user always sets the email to the prefixed name at example.com, so the `!!`
        // cannot fail here.
        val address = tx { reader.email!! }
        tx { notificationPersistService.createEmailPersistJob(reader, null, null, "Digest", "<p>News</p>").persist() }
        // The mail server is shared by all tests, so the message is matched by this user's address
        // and not taken as the first one received. The host sends stored mail after about 100 ms.
        val mail = awaitValue("the mail") { RestHost.mail.receivedMessages.firstOrNull { m -> m.allRecipients.any { (it as InternetAddress).address == address } } }
        // The header holds the link in angle brackets. Only its query is reused below, so the host
        // and path written into the link do not matter.
        val link = URI(mail.getHeader("List-Unsubscribe")[0].removeSurrounding("<", ">"))

        // The request is sent with no user, so the link works anonymously with only its query
        // parameters.
        val answer = call("POST", "unsubscribe?${link.rawQuery}")
        assertEquals(307, answer.status)
        assertTrue(answer.location.endsWith("/unsubscribed"), answer.location)
        // `awaitValue` stops at the first non-null value: `takeIf { !it }` yields null while
        // notifications are still enabled and `false` once they are off.
        awaitValue("notifications off") { tx { userProfileService.getNotificationsProfile(reader).emailNotificationsEnabled }.takeIf { !it } }
    }

    @Test
    fun `an issue's unsubscribe link mutes the thread, or sends the signed-in user to the settings`() {
        val reader = user("muter")
        val issue = RestHost.issue(admin)
        // The signature binds this reader to this issue with the unsubscribe duration. It is
        // URL-encoded because it is placed in a query string.
        val token = tx { urlEncode(entitySigningService.newSign(reader, issue, SignatureDuration.UNSUBSCRIBE)) }

        val own = call("GET", "unsubscribe?token=$token", reader)
        // A signed-in owner of the token is redirected to the notification settings, with the
        // issue's `xdId` passed as the thread to mute.
        assertTrue(own.location.endsWith("/users/?tab=notifications&mute=${tx { issue.xdId }}"), own.location)
        // The same token used anonymously also redirects, and that request is the one expected to
        // mute the thread, polled for below.
        assertEquals(307, call("GET", "unsubscribe?token=$token").status)
        awaitValue("the muted thread") { tx { userProfileService.getNotificationsProfile(reader).mutedThreads.contains(issue.entity) }.takeIf { it } }
        // Without a token the redirect goes to the error page.
        assertTrue(call("GET", "unsubscribe").location.endsWith("/error"))
    }
}
