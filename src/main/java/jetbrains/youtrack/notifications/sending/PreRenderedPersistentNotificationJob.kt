/*
 * A stored notification whose content is fixed at construction, so both metadata and rendering
 * come straight from its fields.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.persistent.XdUser

open class PreRenderedPersistentNotificationJob(
        jobId: String, recipient: XdUser,
        sender: XdUser?, val reason: CompositeReason?,
        val header: String?, val subject: String?,
        val body: String
) : PersistentNotificationJob(jobId, recipient, sender, reason) {

    /**
     * Serializes the same four fields that render uses.
     */
    override fun getDecompressedMetadata(): String? = PersistentNotificationDataSerializer.serialize(reason,
            header, subject, body)

    /**
     * Gives the same text for every type, for example subject "Hi" and body "text" give
     * "Hi\ntext", and a null subject gives just the body.
     */
    override fun render(type: NotificationComponentType): String? = subject?.let { "$it\n$body" } ?: body

}
