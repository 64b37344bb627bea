// Stand-in for the host application: its mailing service interfaces.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import org.springframework.mail.MailSender
import org.springframework.mail.javamail.MimeMessageHelper

/** Sends mail messages. */
interface MailingService {
    /** A service like this one that sends through [sender]. */
    fun createCustomService(sender: MailSender): MailingService

    /** A new multipart message to fill. */
    fun createMimeMessageHelper(): MimeMessageHelper

    fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>)

    /** Sends the message with the headers added; the outcome goes to [listener]. */
    fun send(mailMessage: MimeMessageHelper, customHeaders: Map<String, String>, listener: MessageSendListener?)
}

/** Told of the outcome of sending one message. */
interface MessageSendListener {
    fun ok(recipients: Array<String>, messageId: String)
    fun error(exception: Exception)
}

/** A listener that does nothing. */
open class MailSendListenerAdapter : MessageSendListener {
    override fun ok(recipients: Array<String>, messageId: String) {
    }

    override fun error(exception: Exception) {
    }
}

/** Makes listeners that run their callbacks in the context of the caller that made them. */
interface MailSendListenerFactory {
    fun createContainerAwareListener(onSuccess: (recipients: Array<String>, messageId: String) -> Unit,
                                     onError: (exception: Exception) -> Unit): MessageSendListener
}

/** Makes the Message-ID values of notification emails. */
interface MessageIdUtils {
    fun generateSystemId(): String
    fun generateIssueId(): String

    /** The id of the first message about an issue; later messages refer to it. */
    fun generateRootId(nonHistoricalIssue: Entity): String

    fun isYoutrackGeneratedMessageId(id: String): Boolean
}
