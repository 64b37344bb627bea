/*
 * Sends MIME messages over one reused mail transport, reconnecting when the connection has
 * dropped. It records each message that fails and raises them all together once the transport is
 * closed. When an AWS SES configuration parameter is present, it rewrites each sent message's
 * Message-ID header from an id found in the SMTP server's last reply.
 */
package jetbrains.youtrack.notifications.awsses

import com.sun.mail.smtp.SMTPTransport

import java.util.Date
import java.util.LinkedHashMap

import javax.mail.Address
import javax.mail.AuthenticationFailedException
import javax.mail.Transport
import javax.mail.internet.MimeMessage

import jetbrains.charisma.main.ConfigurationParameter

import mu.KLogging

import org.springframework.mail.MailAuthenticationException
import org.springframework.mail.MailSendException
import org.springframework.mail.javamail.JavaMailSenderImpl

class AwsSesAwareJavaMailSender : JavaMailSenderImpl() {
    /**
     * Read once per sender instance; only whether the parameter exists matters, not its value.
     */
    private val isAwsSes = ConfigurationParameter.getParameter("jetbrains.youtrack.awsses.configuration") != null

    @Suppress("kotlin:S1181")
    companion object : KLogging()

    override fun doSend(mimeMessages: Array<MimeMessage>, originalMessages: Array<Any?>?) {
        /**
         * Keyed by the caller's original message when one is given, otherwise by the MIME message;
         * insertion order keeps failures in send order.
         */
        val failedMessages: MutableMap<Any, Exception> = LinkedHashMap()
        var transport: Transport? = null
        try {
            for (i in mimeMessages.indices) {

                // Check transport connection first...
                if (transport == null || !transport.isConnected) {
                    if (transport != null) {
                        try {
                            transport.close()
                        } catch (ignored: Exception) {
                            // Ignore: we're reconnecting anyway
                        }
                        transport = null
                    }
                    try {
                        transport = connectTransport()
                    } catch (ex: AuthenticationFailedException) {
                        throw MailAuthenticationException(ex)
                    } catch (ex: Exception) {
                        // A failed connection marks the current message and every later one as
                        // failed, because none of them can be sent; failures recorded earlier stay
                        // in the map.
                        for (j in i until mimeMessages.size) {
                            val original: Any = originalMessages?.get(j) ?: mimeMessages[j]
                            failedMessages[original] = ex
                        }
                        throw MailSendException("Mail server connection failed", ex, failedMessages)
                    }
                }

                // Send message via current transport...
                val mimeMessage = mimeMessages[i]
                try {
                    if (mimeMessage.sentDate == null) {
                        mimeMessage.sentDate = Date()
                    }
                    // The id is read before saveChanges because saving regenerates the Message-ID
                    // header; writing it back afterwards keeps an id the caller set explicitly.
                    val messageId = mimeMessage.messageID
                    mimeMessage.saveChanges()
                    if (messageId != null) {
                        // Preserve explicitly specified message id...
                        mimeMessage.setHeader("Message-ID", messageId)
                    }
                    transport!!.sendMessage(mimeMessage, mimeMessage.allRecipients ?: arrayOf<Address>())
                    mimeMessage.setHeader("Message-ID", captureMessageId(mimeMessage, transport))
                } catch (ex: Exception) {
                    val original: Any = originalMessages?.get(i) ?: mimeMessage
                    failedMessages[original] = ex
                }
            }
        } finally {
            // If closing fails, this exception replaces the aggregate one thrown below, and it
            // carries the collected failures when there are any.
            try {
                transport?.close()
            } catch (ex: Exception) {
                if (failedMessages.isNotEmpty()) {
                    throw MailSendException(
                        "Failed to close server connection after message failures", ex,
                        failedMessages
                    )
                } else {
                    throw MailSendException("Failed to close server connection after message sending", ex)
                }
            }
        }
        if (failedMessages.isNotEmpty()) {
            throw MailSendException(failedMessages)
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun captureMessageId(message: MimeMessage, transport: Transport?): String {
        if (isAwsSes) {
            try {
                with(transport as SMTPTransport) {
                    if (this.lastReturnCode == 250) {
                        // On reply code 250, the last space-separated token of the server response
                        // is used, so a reply ending in "abc123" yields
                        // "<abc123@eu-west-1.amazonses.com>".
                        return "<${this.lastServerResponse.split(" ").last().trim()}@eu-west-1.amazonses.com>"

                    }
                }
            } catch (ex: Exception) {
                logger.warn("Failed to capture message id from AWS SES", ex)
            }
        }
        // Falls back to the message's existing id when SES is not configured, when the reply code
        // is not 250, or when the cast or parsing throws.
        return message.messageID
    }
}
