/*
 * Fills a notification's data with test values for a commented issue. It picks the issue's last
 * comment the current user may read, and it uses that comment's latest event to decide whether the
 * comment counts as updated. extendWithTestData converts the given entities and finds the comment.
 * It then asks the private findLastCommentEvent helper for the newest real or imported event, and
 * writes the sender, recipient, issue snapshot, reason, first-notification flag, comment and
 * update flag into the data. retrieveDataId later reads the "comment" entry back as an Entity, so
 * it expects data that already holds that entry.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.getImportedEventsDirect
import jetbrains.youtrack.event.persistent.getRealEventsDirect
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.commentNotificationProperty
import jetbrains.youtrack.notifications.main.commentUpdatedNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

/**
 * Registered as a service under this bean name; the case key "commented_issue" and the
 * localization keys for the title and description go to the base class.
 */
@Deprecated(message = "Granular notifications are not maintained")
@Service("granularIssueCommentedNotificationCase")
public open class GranularIssueCommentedNotificationCase() : GranularNotificationCase("commented_issue", "NotificationTemplates.Commented_issue_title", "NotificationTemplates.Commented_issue_description") {
    /**
     * Resolved through the service locator each time it is read, not kept in a field.
     */
    public override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?

    public override val header: YouTrackNotificationHeader
        get() = YouTrackNotificationHeader.COMMENTED_ISSUE

    public override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()
        // findLast walks the whole list and keeps the last comment, in query order, that the
        // current user may read. Hidden comments are skipped, so an issue whose comments are all
        // unreadable fails just below.
        val comment = issue.comments.toList().findLast { it -> it.isAccessible(Operation.READ) }
        if (comment == null) {
            throw IllegalArgumentException("Test issue " + issue.idReadable + " has no visible comments")
        }
        // Throws if the comment has neither real nor imported events.
        val event = comment.findLastCommentEvent()
        // Only a link or property modification counts as an update; any other event type leaves
        // comment_updated false.
        val commentUpdated = event.type == XdEventType.MODIFY_LINK || event.type == XdEventType.MODIFY_PROPERTY
        val issueAdapter = IssueEntitySnapshotAdapter(issue)
        data.set("from", comment.author)
        data.set("to", to)
        data.set("issue", issueAdapter)
        data.set("reason", createTestReason(to, issueAdapter))
        // True when the recipient is not yet among the issue's notified users, so the test data
        // looks like a first notification to them.
        data.set("init_notification", !issue.notifiedUsers.contains(to))
        // The raw entity is stored rather than the typed wrapper, because retrieveDataId casts
        // this entry back to Entity.
        data.set("comment", comment.entity)
        data.set("comment_updated", commentUpdated)
    }

    // Latest event of the comment, taking both real and imported events into account
    private fun XdIssueComment.findLastCommentEvent(): XdAbstractEvent {
        val reEvents = this.getRealEventsDirect()
        // Sorted ascending by timestamp, so the last element is the newest imported event.
        val imEvents = this.getImportedEventsDirect().sortedBy(XdAbstractEvent::timestamp, true)
        // Real events are taken in the order the query returns them, without a sort of their own.
        val lastRe = reEvents.toList().lastOrNull()
        val lastIm = imEvents.toList().lastOrNull()
        // When both kinds exist, the later timestamp wins; for example, real at 100 and imported
        // at 250 returns the imported one. With only one kind, that event is returned, and with
        // neither the method throws.
        return lastIm?.let { listOfNotNull(lastRe, it).maxBy { event -> event.timestamp } } ?:
            lastRe ?:
            throw IllegalArgumentException("Test " + this.issue.idReadable + " has corrupted comment")
    }

    /**
     * A new set of six properties is built on each read.
     */
    public override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(senderNotificationProperty, recipientNotificationProperty, issueNotificationProperty, commentNotificationProperty, commentUpdatedNotificationProperty, reasonNotificationProperty)

    /**
     * Appends the comment id in angle brackets to the parent id. For example, parent id "X" and
     * comment id "12-3" give "X<12-3>", so two comments on one issue get different ids. A null
     * parent id becomes the text "null" in the result.
     */
    public override fun retrieveDataId(data: NotificationData): String? {
        val commentId = (data.get("comment") as Entity).toIdString()
        return super.retrieveDataId(data) + "<" + commentId + ">"
    }
}
