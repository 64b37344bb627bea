/*
 * Fills notification data with a sample issue change so the "updated_issue" template can be
 * previewed for a given issue and recipient. extendWithTestData turns the entity arguments into
 * issue and user wrappers and asks the base class for a change built from the issue's event
 * merges. It then stores sender, recipient, issue, reason, change and a first-notification flag in
 * the data.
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
import kotlinx.dnq.toXd
import kotlinx.dnq.query.contains
import org.springframework.stereotype.Service
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueUpdatedNotificationCase")
class GranularIssueUpdatedNotificationCase : GranularNotificationCase("updated_issue", "NotificationTemplates.Updated_issue_title", "NotificationTemplates.Updated_issue_description") {
  /**
   * Looked up from the service locator by bean name on every read, so it is the bean registered as
   * granularSchemeGroup.
   */
  override val parent: NotificationGroup?
      get() = ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?

  override val header: YouTrackNotificationHeader
    get() = YouTrackNotificationHeader.UPDATED_ISSUE

  override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
    val issue = ctxIssue.toXd<XdIssue>()
    val to = recipient.toXd<XdUser>()
    // createTestChange throws IllegalArgumentException when the issue has no event merges, or none
    // with an adaptable event, so the preview fails rather than rendering empty data.
    val change = createTestChange(issue)
    // The sender is the author of the sampled change, not the reporter as in the vote case.
    data.set("from", change.author.toXd<XdUser>())
    data.set("to", to)
    // The issue value is the snapshot adapter held by the change, not the raw XdIssue.
    data.set("issue", change.issue)
    data.set("reason", createTestReason(to, change.issue))
    data.set("change", change)
    // True when the recipient is not yet among the issue's notified users, meaning this would be
    // their first notification about the issue.
    data.set("init_notification", !issue.notifiedUsers.contains(to))
  }

  override val availableVariables: Set<NotificationDataProperty<*>>
    get() = setOf(senderNotificationProperty, recipientNotificationProperty, issueNotificationProperty, issueChangeNotificationProperty, reasonNotificationProperty)
}
