/*
 * Sends MIME mail asynchronously through a Spring JavaMailSenderImpl, building each message from a
 * template and handing every send to a task executor. init registers mailcap content handlers and
 * sets UTF-8 as the default encoding. createMimeMessageHelper starts a multipart message
 * pre-filled from templateMessage. send then works on the executor thread: it deduplicates
 * recipients across TO, CC and BCC, adds custom headers, checks that recipients remain, sends, and
 * reports the outcome to the listener. createCustomService builds a second instance that shares
 * the executor but uses another sender and an empty template.
 */
package jetbrains.youtrack.notifications.sending

import java.nio.charset.StandardCharsets
import javax.activation.CommandMap
import javax.activation.MailcapCommandMap
import javax.annotation.PostConstruct
import javax.mail.Address
import javax.mail.Message.RecipientType
import javax.mail.MessagingException
import javax.mail.internet.MimeMessage
import jetbrains.youtrack.api.notifications.MailSendListenerAdapter
import jetbrains.youtrack.api.notifications.MailingService
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.webr.LocalScoped
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.task.TaskExecutor
import org.springframework.mail.MailException
import org.springframework.mail.MailSendException
import org.springframework.mail.MailSender
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.mail.javamail.MimeMailMessage
import org.springframework.mail.javamail.MimeMessageHelper
import org.springframework.stereotype.Service

@Service("mailingService")
@LocalScoped
class MailingServiceImpl : MailingService {

    @Autowired
    @Qualifier("notificationsTaskExecutor")
    lateinit var taskExecutor: TaskExecutor

    @Autowired
    lateinit var mailSender: JavaMailSenderImpl

    @Autowired
    lateinit var templateMessage: SimpleMailMessage

    @PostConstruct
    fun init() {
        // The cast assumes the default CommandMap is a MailcapCommandMap; any other implementation
        // fails here with ClassCastException during startup.
        val defaultCommandMap = CommandMap.getDefaultCommandMap() as MailcapCommandMap
        with(defaultCommandMap) {
            // Each entry maps a MIME type to a JavaMail content handler, so javax.activation can
            // write and read bodies of these types.
            addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html")
            addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml")
            addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain")
            addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed")
            addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822")
        }
        // The map is installed as the JVM-wide default, so it affects every javax.activation user
        // in the process, not only this service.
        CommandMap.setDefaultCommandMap(defaultCommandMap)
        // Messages created later by this sender default to UTF-8.
        mailSender.defaultEncoding = StandardCharsets.UTF_8.name()
    }

    override fun createCustomService(sender: MailSender): MailingService {
        return MailingServiceImpl().apply {
            mailSender = sender as JavaMailSenderImpl
            // An empty template leaves messages from this instance without the defaults that the
            // injected template supplies.
            templateMessage = SimpleMailMessage()
            taskExecutor = this@MailingServiceImpl.taskExecutor
        }
    }

    /**
     * Passing true makes the message multipart, so attachments and inline parts can be added. The
     * template fields are copied onto the new MIME message through a MimeMailMessage wrapper.
     */
    override fun createMimeMessageHelper(): MimeMessageHelper =
        MimeMessageHelper(mailSender.createMimeMessage(), true, "UTF-8").apply {
            templateMessage.copyTo(MimeMailMessage(this))
        }

    override fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>) {
        send(mailMessage, customHeaders, MailSendListenerAdapter())
    }

    override fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>, listener: MessageSendListener?) {
        // All of the work runs on the executor thread, so send returns at once and failures reach
        // the caller only through the listener. The caller should leave the message untouched
        // after handing it over.
        taskExecutor.execute {
            try {
                mailMessage.mimeMessage
                    .apply {
                        // Deduplication runs before the recipients are read, so the emptiness
                        // check and the listener both see the final recipient set.
                        removeDuplicateAddresses()
                        addCustomHeaders(customHeaders)
                    }
                    .let { mimeMessage ->
                        val allRecipients = try {
                            mimeMessage.allRecipients
                        } catch (e: MessagingException) {
                            throw MailSendException("Can't get all recipients")
                        }

                        // A null or empty array aborts with MailSendException, which the catch
                        // below passes to the listener.
                        if (allRecipients.isNullOrEmpty()) {
                            throw MailSendException("Mail not sent. No recipients found.")
                        }

                        mailSender.send(mimeMessage)
                        // The listener receives each recipient as a string, together with the
                        // Message-ID read after the send.
                        listener?.ok(allRecipients.convert(), mimeMessage.messageID)
                    }
            } catch (e: MailException) {
                // Only MailException reaches the listener, and it is dropped when the listener is
                // null; other runtime exceptions escape to the executor.
                listener?.error(e)
            }
        }
    }

    /**
     * addHeader appends rather than replaces, so an existing header with the same name stays. A
     * failure partway through leaves the earlier headers added.
     */
    private fun MimeMessage.addCustomHeaders(customHeaders: Map<String, String>) {
        try {
            customHeaders
                .forEach { (key, value) -> addHeader(key, value) }
        } catch (e: MessagingException) {
            throw MailSendException("Can't add custom headers")
        }
    }

    private fun Array<Address>.convert(): Array<String> = map { it.toString() }.toTypedArray()

    /**
     * Remove duplicate addresses according to rule TO > CC > BCC.
     */
    private fun MimeMessage.removeDuplicateAddresses() {
        // For example, TO {a}, CC {a, b} and BCC {a, b, c} become TO {a}, CC {b} and BCC {c}.
        // Duplicates within one field also collapse because each field is read into a set.
        try {
            val toAddresses = getRecipients(this, RecipientType.TO)
            val ccAddresses = getRecipients(this, RecipientType.CC)
            val bccAddresses = getRecipients(this, RecipientType.BCC)

            // TO is rewritten as well, which removes its internal duplicates but can reorder it,
            // since it comes from a HashSet.
            setRecipients(this, RecipientType.TO, toAddresses)
            setRecipients(this, RecipientType.CC, ccAddresses - toAddresses)
            setRecipients(this, RecipientType.BCC, bccAddresses - ccAddresses - toAddresses)
        } catch (e: MessagingException) {
            throw MailSendException("Can't remove duplicate addresses", e)
        }
    }

    private fun getRecipients(mimeMessage: MimeMessage, type: RecipientType): Set<Address> {
        // A missing field (null array) becomes an empty set, so the set subtractions above never
        // see null.
        return mimeMessage.getRecipients(type)?.toHashSet() ?: emptySet()
    }

    private fun setRecipients(mimeMessage: MimeMessage, type: RecipientType, addresses: Collection<Address>) {
        // An empty collection becomes null, and JavaMail treats a null array as removing the
        // header instead of writing an empty one.
        val addressArray = when {
            addresses.isEmpty() -> null
            else -> addresses.toTypedArray()
        }
        mimeMessage.setRecipients(type, addressArray)
    }
}
