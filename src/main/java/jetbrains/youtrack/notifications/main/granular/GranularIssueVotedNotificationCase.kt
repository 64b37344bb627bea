/*
 * Fills notification data with a sample vote change so the "voted_issue" template can be
 * previewed. extendWithTestData looks for the issue's last event in the votersCategory and throws
 * IllegalArgumentException when there is none. Otherwise it wraps the issue in a snapshot adapter
 * and stores sender, recipient, issue, reason and first-notification flag. It also stores the vote
 * count and whether the event was an unvote.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.findLastEvent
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
import jetbrains.youtrack.notifications.main.votesNotificationProperty
import jetbrains.youtrack.notifications.main.unvoteNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

@Deprecated("Granular notifications are not maintained")
@Service("granularIssueVotedNotificationCase")
class GranularIssueVotedNotificationCase : GranularNotificationCase("voted_issue", "NotificationTemplates.Voted_issue_title", "NotificationTemplates.Voted_issue_description") {
  override val parent: NotificationGroup?
      get() = ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?

  override val header: YouTrackNotificationHeader
    get() = YouTrackNotificationHeader.ISSUE_VOTE

  override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
    val issue = ctxIssue.toXd<XdIssue>()
    val to = recipient.toXd<XdUser>()
    // Null means the issue never had a voter change; that case ends in the exception below.
    val event = issue.findLastEvent("votersCategory")
    if (event != null) {
      val issueAdapter = IssueEntitySnapshotAdapter(issue)
      // An event that removed voter links counts as an unvote. For example, an event with one
      // removed link and no added ones gives unvote = true.
      val unvote = !QueryOperations.isEmpty(event.removedLinks)
      // The sender is the issue reporter, not the voter who made the change.
      data.set("from", issue.reporter)
      data.set("to", to)
      data.set("issue", issueAdapter)
      data.set("reason", createTestReason(to, issueAdapter))
      data.set("init_notification", !issue.notifiedUsers.contains(to))
      // Reads the issue's current votes value at preview time, not the value as of the event.
      data.set("votes", issue.votes)
      data.set("unvote", unvote)
    } else {
      throw IllegalArgumentException("Test issue " + issue.idReadable + " has no votes change")
    }
  }

  override val availableVariables: Set<NotificationDataProperty<*>>
    get() = setOf(senderNotificationProperty, recipientNotificationProperty, issueNotificationProperty, votesNotificationProperty, unvoteNotificationProperty, reasonNotificationProperty)
}
