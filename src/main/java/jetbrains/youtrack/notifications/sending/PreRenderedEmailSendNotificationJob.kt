/*
 * Holds an email whose subject, HTML body and optional plain body were rendered beforehand, and
 * hands them back unchanged from render. The job id is the caller's prefix plus a counter shared
 * by every instance, so two jobs with prefix "p" get "p:1" and "p:2".
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.persistent.XdUser

import java.util.concurrent.atomic.AtomicInteger

open class PreRenderedEmailSendNotificationJob(
        prefix: String, recipient: XdUser,
        sender: XdUser?, private val subject: String,
        private val htmlBody: String, private val plainBody: String?,
        private val storedHeader: NotificationHeader?,
        emailHeaders: Map<String, String>? = null
) : EmailSendNotificationJob("$prefix:${uniqueId()}", recipient, sender, null, emailHeaders) {

    /**
     * No reasons are attached, so reason info is always an empty JSON array.
     */
    override fun getReasonInfo() = "[]"

    override fun getHeader() = storedHeader

    /**
     * The when has no else branch, so each new component type needs a branch here.
     */
    override fun render(type: NotificationComponentType): String = when (type) {
        NotificationComponentType.EMAIL_SUBJECT -> subject
        NotificationComponentType.EMAIL_BODY -> htmlBody
        // Falls back to the HTML body when no plain body was given.
        NotificationComponentType.JABBER_BODY -> plainBody ?: htmlBody
    }

    companion object {
        // Makes each job id distinct for the same prefix
        private val EMAIL_JOB_COUNTER = AtomicInteger()

        /**
         * The first id is 1, and the atomic increment keeps ids distinct when jobs are built on
         * several threads at once.
         */
        private fun uniqueId(): Int = EMAIL_JOB_COUNTER.incrementAndGet()
    }
}
