/*
 * Builds and stores a text notification for one recipient, tagged with an identifier made from the
 * sender, the recipient and a subclass suffix. The identifier takes the form
 * "[sender#recipient:suffix]". doPersist runs as the recipient. It creates the entity with the
 * current time, recipient and sender, then calls persistContent before persistMetadata.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.charisma.main.principalManager
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import mu.KLogging
import org.joda.time.DateTime

abstract class TextNotificationPersistJob(
        recipient: XdUser,
        sender: XdUser?
) : UserNotificationPersistJob(recipient, sender) {

    abstract val suffix: String

    /**
     * Lazy, so the subclass's suffix is read on first access and not during base construction,
     * when an overriding property would still be uninitialised; the string is built once and then
     * cached.
     */
    override val contentInfo: String by lazy {
        buildString {
            append('[')
            // With no sender and suffix "msg", this gives "[?-?#<recipient id>:msg]".
            append(sender?.xdId ?: "?-?").append('#').append(recipient.xdId).append(':')
            append("$suffix]")
        }
    }

    override val reasonInfo: String
        get() = "[Instant]"

    override fun doPersist(): XdNotification? {
        // the notification is created on behalf of the recipient
        return principalManager.let {
            try {
                it.setTemporaryServerPrincipal(recipient.entity)
                XdUserNotification.new {
                    timestamp = DateTime().millis
                    recipient = this@TextNotificationPersistJob.recipient
                    sender = this@TextNotificationPersistJob.sender
                    persistContent(this)
                    persistMetadata(this)
                }
            } finally {
                // Runs in finally, so the temporary principal is cleared even when creation or
                // either persist hook throws.
                it.unsetTemporaryServerPrincipal()
            }
        }
    }

    companion object: KLogging()
}
