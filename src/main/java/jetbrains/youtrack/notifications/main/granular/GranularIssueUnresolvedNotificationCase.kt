package jetbrains.youtrack.notifications.main.granular

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.plugin.getNotifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Deprecated(message = "Granular notifications are not maintained")
@Service("granularIssueUnresolvedNotificationCase")
public class GranularIssueUnresolvedNotificationCase : GranularNotificationCase("unresolved_issue", "NotificationTemplates.Unresolved_issue_title", "NotificationTemplates.Unresolved_issue_description") {
    public override fun getParent(): NotificationGroup? {
        return ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?
    }

    public override fun getHeader(): YouTrackNotificationHeader {
        return YouTrackNotificationHeader.ASSIGNED_ISSUE
    }

    public open fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()
        // The test change supplies the author and the issue snapshot, so "from", "issue" and the
        // reason all follow from it.
        val change = createTestChange(issue)
        // The change author is a raw entity and is converted so "from" holds a user like in the
        // other cases.
        data.set("from", change.getAuthor().toXd())
        data.set("to", to)
        data.set("issue", change.getIssue())
        data.set("reason", createTestReason(to, change.getIssue()))
        data.set("change", change)
        // The notified-users check uses the original issue, not the change's snapshot.
        data.set("init_notification", !getNotifiedUsers(issue).contains(to))
    }

    public override fun getAvailableVariables(): Set<String> {
        return setOf("from", "to", "issue", "change", "reason")
    }
}
