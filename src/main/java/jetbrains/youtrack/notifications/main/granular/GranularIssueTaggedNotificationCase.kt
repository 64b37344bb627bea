package jetbrains.youtrack.notifications.main.granular

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.main.findLastEvent
import jetbrains.youtrack.notifications.plugin.getNotifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Deprecated(message = "Granular notifications are not maintained")
@Service("granularIssueTaggedNotificationCase")
public open class GranularIssueTaggedNotificationCase() : GranularNotificationCase("tagged_issue", "NotificationTemplates.Tagged_issue_title", "NotificationTemplates.Tagged_issue_description") {
    public override fun getParent(): NotificationGroup? {
        return ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?
    }

    public override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.ISSUE_TAGGED
    }

    public open fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()
        // Uses the latest event in the tags category. An issue with no tag changes cannot produce
        // test data and raises a localized error.
        val event = findLastEvent(issue, "tagsCategory")
        if (event == null) {
            throw IllegalArgumentException(getLocalizer().localizedMsg("NotificationTemplates.test.issue_has_no_tags_change", issue.idReadable))
        }
        // Removal takes priority: if the event removed any tag, it is treated as an untag.
        // Otherwise the first added tag is used.
        val untag = !QueryOperations.isEmpty(event.getRemovedLinks())
        val tag = QueryOperations.getFirst(if (untag) event.getRemovedLinks() else event.getAddedLinks())
        val issueAdapter = IssueSnapshotAdapter(issue)
        val reason = createTestReason(to, issueAdapter)
        // The sender is the issue reporter, not the author of the tag event.
        data.set("from", issue.reporter)
        data.set("to", to)
        data.set("issue", issueAdapter)
        data.set("reason", reason)
        data.set("init_notification", !getNotifiedUsers(issue).contains(to))
        data.set("tag", tag)
        data.set("untag", untag)
    }

    public override fun getAvailableVariables(): Set<String> {
        return setOf("from", "to", "issue", "tag", "untag", "reason")
    }

    /**
     * Unlike the commented case, the id is only the tag's entity id, without the parent's id. It
     * relies on "tag" being an Entity.
     */
    public override fun retrieveDataId(data: NotificationData): String? {
        val commentId = (data.get("tag") as Entity).toIdString()
        return commentId
    }
}
