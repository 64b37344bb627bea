/*
 * Turns an issue being tagged or untagged into per-recipient jobs for the granular tagged-issue
 * notification case. It reuses the digest tag analyzer and overrides only how a task becomes send
 * jobs and which job type prefix is used. The untag flag from the constructor picks both the
 * prefix and the notification header.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.main.granular.GranularIssueTaggedNotificationCase
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.contains

@Deprecated(message = "Granular notifications are not maintained")
internal class GranularTagAnalyzerJob(merge: EventMerge, tag: XdIssueTag, tagger: XdUser, untag: Boolean) : DigestTagAnalyzerJob(merge, tag, tagger, untag) {
    /**
     * Read from the ServiceLocator on every access instead of being stored in a field.
     */
    private val granularIssueTaggedNotificationCase: GranularIssueTaggedNotificationCase
        get() = ServiceLocator.getBean("granularIssueTaggedNotificationCase") as GranularIssueTaggedNotificationCase

    /**
     * Only the after-change snapshot reaches createJobs; the before-change snapshot is ignored.
     */
    override fun NotificationTask.toSendJobs(issueBeforeChange: IssueSnapshotAdapter?, issueAfterChange: IssueSnapshotAdapter?): List<NotificationJob>? {
        return notificationChannelService.createJobs(granularIssueTaggedNotificationCase, sender, recipient,
                reason, issueAfterChange, null) {
            set("from", sender)
            set("to", this@toSendJobs.recipient)
            set("reason", this@toSendJobs.reason)
            set("only_via_duplicate", false)
            set("init_notification", !issue.notifiedUsers.contains(this@toSendJobs.recipient))
            set("tag", tag.entity)
            set("untag", untag)
            set("header", header)
        }
    }

    override val jobTypePrefix: String
        get() = if (untag) REMOVED_TAG_OLD_JOB_TYPE_PREFIX else ADDED_TAG_OLD_JOB_TYPE_PREFIX

    private val header: YouTrackNotificationHeader
        get() = if (untag) YouTrackNotificationHeader.ISSUE_UNTAGGED else YouTrackNotificationHeader.ISSUE_TAGGED

    companion object {
        private const val ADDED_TAG_OLD_JOB_TYPE_PREFIX = "~TA_AJ"
        private const val REMOVED_TAG_OLD_JOB_TYPE_PREFIX = "~TR_AJ"
    }
}
