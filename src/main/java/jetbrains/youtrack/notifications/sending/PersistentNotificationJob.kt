/*
 * Stores a notification as a user notification record instead of sending it. The record's content
 * is the subclass's rendered jabber body, and its metadata is the subclass's metadata string. The
 * record is created while the recipient is set as the temporary server principal. The finally
 * block always unsets that principal, even if creation throws.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdUser
import org.joda.time.DateTime

abstract class PersistentNotificationJob(
        jobId: String,
        recipient: XdUser,
        val sender: XdUser?,
        reason: CompositeReason?) : RegisteredUserNotificationJob(jobId, recipient) {
    /**
     * The reason is wrapped in brackets, which gives "[]" when it is null.
     */
    override val reasonInfo: String = "[${reason ?: ""}]"

    override fun sendNotification(): Boolean {
        val user = recipient
        // create the notification on behalf of the recipient
        val principalManager = jetbrains.charisma.main.principalManager
        try {
            principalManager.setTemporaryServerPrincipal(user.entity)
            XdUserNotification.new {
                timestamp = DateTime().millis
                this.recipient = user
                this.sender = this@PersistentNotificationJob.sender
                decompressedContent = render(NotificationComponentType.JABBER_BODY)
                // Metadata failures are logged and swallowed, so the notification is still stored,
                // only without metadata.
                try {
                    decompressedMetadata = getDecompressedMetadata()
                } catch (t: Throwable) {
                    logger.warn(t, { "Cannot write metadata" })
                }
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        logSuccess()
        return true
    }

    abstract fun getDecompressedMetadata(): String?
}
