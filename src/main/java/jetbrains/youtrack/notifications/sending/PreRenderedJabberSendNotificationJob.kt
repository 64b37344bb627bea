/*
 * Holds a prepared instant message for one recipient, with an id built the same way as in the
 * email job but from its own counter.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.persistent.XdUser

import java.util.concurrent.atomic.AtomicInteger

open class PreRenderedJabberSendNotificationJob(
        prefix: String, recipient: XdUser,
        private val message: String
) : JabberSendNotificationJob("$prefix:${uniqueId()}", recipient, null) {

    override fun getReasonInfo() = "[]"

    /**
     * Only the Jabber body has content; every other component type renders as null.
     */
    override fun render(type: NotificationComponentType): String? = when (type) {
        NotificationComponentType.JABBER_BODY -> message
        else -> null
    }

    companion object {
        // Makes each job id distinct for the same prefix
        private val JABBER_JOB_COUNTER = AtomicInteger()

        /**
         * Starts at 1 and is separate from the email counter, so both job kinds can have the same
         * number.
         */
        private fun uniqueId(): Int = JABBER_JOB_COUNTER.incrementAndGet()
    }
}
