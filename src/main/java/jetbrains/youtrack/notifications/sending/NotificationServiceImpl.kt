/*
 * Turns notification requests into jobs from notificationPersistService and persists each one.
 * Instant email and Jabber messages each become one persisted job. For a notification case, the
 * jobs are built from NotificationData that gets an issue snapshot (when an issue is given), the
 * case header and any caller changes. createData picks the data class from the case.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.main.principalManager
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.NotificationService
import jetbrains.youtrack.notifications.cluster.ClusterNotificationData
import jetbrains.youtrack.notifications.cluster.digestClusterNotificationCase
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.DigestNotificationData
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.persistent.XdIssue

import org.springframework.stereotype.Service

@Service("notificationService")
class NotificationServiceImpl : NotificationService {
    override fun notifyInstantEmail(
        recipient: XdUser,
        sender: XdUser?,
        project: XdProject?,
        subject: String,
        email: String
    ) {
        notificationPersistService.createEmailPersistJob(recipient, sender, project, subject, email)
            .persist()
    }

    override fun notifyInstantJabber(recipient: XdUser, message: String) {
        notificationPersistService.createJabberPersistJob(recipient, message).persist()
    }

    fun notifyCase(
        case: NotificationCase,
        recipient: XdUser,
        ctxIssue: XdIssue?,
        updateData: ((NotificationData) -> Unit)?
    ) {
        // The block runs with a NotificationData as its receiver, so set and updateData act on the
        // data being built for the jobs.
        notificationPersistService.createNotificationPersistJobs(case, null, recipient, ctxIssue) {
            if (ctxIssue != null) {
                // the snapshot is taken with the recipient as temporary server principal
                val user = recipient.entity
                val manager = principalManager
                // The finally block removes the temporary principal even if building the snapshot
                // throws, so the recipient does not stay the server principal for later work on
                // this thread.
                val snapshot = try {
                    manager.setTemporaryServerPrincipal(user)
                    IssueEntitySnapshotAdapter(ctxIssue)
                } finally {
                    manager.unsetTemporaryServerPrincipal()
                }
                set(
                    issueNotificationProperty,
                    snapshot
                )
            }
            set(headerNotificationProperty, case.header.value)
            // Caller changes run last, after the issue snapshot and header are set, so they can
            // add to or replace those values.
            updateData?.invoke(this)
        }.forEach { it.persist() }
    }
    /**
     * Only the digest cluster case gets ClusterNotificationData. Every other case, including a
     * null case, gets DigestNotificationData. Both receive the issue's entity, or null when there
     * is no issue.
     */
    override fun createData(nc: NotificationCase?, ctxIssue: XdIssue?): NotificationData =
        if (nc == digestClusterNotificationCase) {
            ClusterNotificationData(ctxIssue?.entity)
        } else {
            DigestNotificationData(ctxIssue?.entity)
        }
}
