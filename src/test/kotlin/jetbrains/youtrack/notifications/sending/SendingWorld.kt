/*
 * Starts GreenMail on a free port, points the host's SMTP settings at it through system
 * properties, then starts the example host and switches on SMTP, Jabber and persistent
 * notifications in the store. Kotlin runs property initializers in declaration order, so the
 * properties are set before the context starts. close() shuts the host down, stops GreenMail and
 * clears the properties again. Tests read the mailboxes directly or wait for them with awaitValue.
 */
package jetbrains.youtrack.notifications.sending

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeMessage
import jetbrains.charisma.main.RecordingJabberService
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.TestWorld
import jetbrains.youtrack.scheduling.HostStart
import org.springframework.context.ConfigurableApplicationContext

/** The started example host with GreenMail as its SMTP server, and store helpers for the sending tests. */
class SendingWorld : TestWorld("s") {
    /**
     * dynamicPort picks a free port, so the SMTP port must be passed to the host instead of being
     * fixed.
     */
    val mail: GreenMail = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply { start() }
    private val settings = mapOf(
        "jetbrains.youtrack.smtp.port" to mail.smtp.port.toString(),
        "jetbrains.youtrack.notification.sending.timeout" to "200",
        "jetbrains.youtrack.notificationjobprocessor.timeout" to "100"
    ).onEach { (key, value) -> System.setProperty(key, value) }
    override val context: ConfigurableApplicationContext = example.startContext().also { HostStart.start(it) }
    /**
     * The host's Jabber service records what it sends; the tests read its sent list.
     */
    val jabber = context.getBean("jabberService") as RecordingJabberService

    init {
        tx { xdNotificationsConfig.apply { enableSmtp = true; enableJabber = true; enablePersistentNotifications = true } }
    }

    override fun close() {
        super.close()
        mail.stop()
        settings.keys.forEach { System.clearProperty(it) }
    }

    fun address(user: XdUser): String = tx { user.email!! }

    /** The mails delivered to the mailbox of [address], oldest first. */
    fun mailsTo(address: String): List<MimeMessage> {
        // GreenMail creates a mailbox user only when mail arrives, so an unknown address means
        // nothing was delivered yet.
        val user = mail.userManager.getUserByEmail(address) ?: return emptyList()
        return mail.managers.imapHostManager.getInbox(user).messages.map { it.mimeMessage }
    }

    /** Waits until [address] has received [count] mails and returns them. */
    fun awaitMails(address: String, count: Int = 1): List<MimeMessage> =
        awaitValue("$count mail(s) to $address") { mailsTo(address).takeIf { it.size >= count } }

    companion object {
        /** The content types of the message's leaf parts, e.g. [text/plain, text/html]. */
        fun leafTypes(part: Part): List<String> {
            val content = part.content
            // Recurses into every body part, so nested multiparts are flattened in order.
            return if (content is Multipart) (0 until content.count).flatMap { leafTypes(content.getBodyPart(it)) }
            else listOf(part.contentType.substringBefore(';').trim().lowercase())
        }

        /**
         * With a null delimiter JavaMail returns only the first value of a repeated header, or
         * null when the header is absent.
         */
        fun header(message: MimeMessage, name: String): String? = message.getHeader(name, null)
    }
}
