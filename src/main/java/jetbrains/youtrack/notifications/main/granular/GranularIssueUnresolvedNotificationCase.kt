/*
 * Fills a notification's data with test values for an issue becoming unresolved, built around a
 * test change that createTestChange produces from the issue. That change supplies the sender (its
 * author), the issue entry and the basis for the reason, and it is also stored under "change".
 * Only the recipient and the first-notification flag come straight from the method's arguments and
 * the issue's notified users.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

/**
 * Registered as a service under this bean name; the case key "unresolved_issue" and the
 * localization keys for the title and description go to the base class.
 */
@Deprecated(message = "Granular notifications are not maintained")
@Service("granularIssueUnresolvedNotificationCase")
public class GranularIssueUnresolvedNotificationCase : GranularNotificationCase("unresolved_issue", "NotificationTemplates.Unresolved_issue_title", "NotificationTemplates.Unresolved_issue_description") {
    /**
     * Resolved through the service locator on every read, not kept in a field.
     */
    public override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?

    public override val header: YouTrackNotificationHeader
        get() = YouTrackNotificationHeader.ASSIGNED_ISSUE

    public override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()
        val change = createTestChange(issue)
        // The change author is an entity, so it is converted to the typed user before being
        // stored.
        data.set("from", change.author.toXd<XdUser>())
        data.set("to", to)
        // The issue entry is the change's own issue object rather than a new snapshot, so the
        // issue, reason and change entries share it.
        data.set("issue", change.issue)
        data.set("reason", createTestReason(to, change.issue))
        data.set("change", change)
        // True when the recipient is not yet among the issue's notified users.
        data.set("init_notification", !issue.notifiedUsers.contains(to))
    }

    /**
     * Five properties, with the issue change in place of a comment or tag.
     */
    public override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(senderNotificationProperty, recipientNotificationProperty, issueNotificationProperty, issueChangeNotificationProperty, reasonNotificationProperty)
}
