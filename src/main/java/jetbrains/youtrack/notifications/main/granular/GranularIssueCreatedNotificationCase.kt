/*
 * Fills a notification's data with test values for a newly created issue. The issue's reporter is
 * the sender and the given user is the recipient. One snapshot adapter of the issue serves both
 * the issue entry and the test reason. No event lookup is needed, and no retrieveDataId override
 * is given, so the base class id applies.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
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
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

/**
 * Registered as a service under this bean name; the case key "created_issue" and the localization
 * keys for the title and description go to the base class.
 */
@Deprecated(message = "Granular notifications are not maintained")
@Service("granularIssueCreatedNotificationCase")
public class GranularIssueCreatedNotificationCase : GranularNotificationCase("created_issue", "NotificationTemplates.Created_issue_title", "NotificationTemplates.Created_issue_description") {
    /**
     * Resolved through the service locator on every read, not kept in a field.
     */
    public override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?

    public override val header: YouTrackNotificationHeader
        get() = YouTrackNotificationHeader.CREATED_ISSUE

    public override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()
        // This one adapter is stored as the issue and also passed to createTestReason, so both
        // entries refer to the same object.
        val changedIssue = IssueEntitySnapshotAdapter(issue)
        data.set("from", issue.reporter)
        data.set("to", to)
        data.set("issue", changedIssue)
        data.set("reason", createTestReason(to, changedIssue))
        // True when the recipient has not yet been notified about this issue.
        data.set("init_notification", !issue.notifiedUsers.contains(to))
    }

    /**
     * Four properties: there is no comment, tag or change entry in this case.
     */
    public override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(senderNotificationProperty, recipientNotificationProperty, issueNotificationProperty, reasonNotificationProperty)
}
