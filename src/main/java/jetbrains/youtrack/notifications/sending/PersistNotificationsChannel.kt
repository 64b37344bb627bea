/*
 * Delivers notifications by storing them as persistent user notifications rather than sending them
 * out, while the global persistent-notifications setting is on. Each job it builds has a suffixed
 * id. It renders content from the case's template using the data's root map and serializes that
 * data as metadata. The actual storing happens in the base job's sendNotification.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class PersistNotificationsChannel : NotificationChannel {
    companion object : KLogging() {
        const val JOB_SUFFIX = "PR"
    }

    override fun isEnabled() = jetbrains.charisma.persistent.xdNotificationsConfig.enablePersistentNotifications

    /**
     * There is no per-recipient filtering, so every recipient counts as enabled.
     */
    override fun isEnabled(recipient: Entity) = true

    override fun createNotificationJob(case: NotificationCase, data: NotificationData, sender: XdUser?, recipient: XdUser, reason: CompositeReason?, issue: XdIssue?) =
            object : PersistentNotificationJob(composeNotificationJobId(case, data, sender, recipient, issue) + ":$JOB_SUFFIX", recipient, sender, reason) {

                override val contextProject: Entity?
                    get() = issue?.project?.entity

                override fun getDecompressedMetadata(): String {
                    return PersistentNotificationDataSerializer.serialize(data)
                }

                override fun render(type: NotificationComponentType) =
                        jetbrains.youtrack.notifications.gaprest.templateRenderer.render(data.rootMap, case.getTemplateId(type), contextProject?.toXd())

                // Guards are checked in order. Cases that are not persistable, and removed issues,
                // are logged and dropped. Notifications without an issue are stored
                // unconditionally. An issue the recipient cannot read is dropped without a log
                // entry. Returning false means nothing was stored.
                override fun sendNotification() =
                        when {
                            !case.isPersistable -> logWarning("notification case is not supported").let { false }
                            issue == null -> super.sendNotification()
                            issue.isRemoved -> logWarning("issue was deleted").let { false }
                            !issue.isAccessible(Operation.READ, recipient) -> false
                            else -> super.sendNotification()
                        }
            }

    override fun composeNotificationJobId(case: NotificationCase, data: NotificationData, from: XdUser?, to: XdUser, issue: XdIssue?): String {
        return super.composeNotificationJobId(case, data, from, to, issue)
    }
}
