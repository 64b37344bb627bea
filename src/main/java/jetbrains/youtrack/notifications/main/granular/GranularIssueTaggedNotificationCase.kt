/*
 * Fills a notification's data with test values for a tag change, taken from the issue's latest
 * event in the tags category. extendWithTestData finds that event, decides whether it removed or
 * added tags, and stores the affected tag and that flag. It also stores the sender, recipient,
 * issue snapshot, reason and first-notification flag. retrieveDataId reads the stored tag back as
 * an Entity, so it expects data that holds a "tag" entry.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.findLastEvent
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
import jetbrains.youtrack.notifications.main.tagNotificationProperty
import jetbrains.youtrack.notifications.main.untagNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

/**
 * Registered as a service under this bean name; the case key "tagged_issue" and the localization
 * keys for the title and description go to the base class.
 */
@Deprecated(message = "Granular notifications are not maintained")
@Service("granularIssueTaggedNotificationCase")
public open class GranularIssueTaggedNotificationCase() : GranularNotificationCase("tagged_issue", "NotificationTemplates.Tagged_issue_title", "NotificationTemplates.Tagged_issue_description") {
    public override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("granularSchemeGroup") as NotificationGroup?

    public override val header: YouTrackNotificationHeader
        get() = YouTrackNotificationHeader.ISSUE_TAGGED

    public override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()
        // A null result means the issue has no tag change to test against. The error message is
        // localized and names the issue.
        val event = issue.findLastEvent("tagsCategory")
        if (event == null) {
            throw IllegalArgumentException(getLocalizer().localizedMsg("NotificationTemplates.test.issue_has_no_tags_change", issue.idReadable))
        }
        // Any removed link marks the event as an untag, even if the same event also added tags.
        val untag = !QueryOperations.isEmpty(event.removedLinks)
        // Takes the first tag from the chosen side. For example, an event that removes tag A and
        // adds tag B yields A, with untag true.
        val tag = QueryOperations.getFirst(if (untag) event.removedLinks else event.addedLinks)
        val issueAdapter = IssueEntitySnapshotAdapter(issue)
        val reason = createTestReason(to, issueAdapter)
        // The sender is the issue's reporter, not the author of the tag event.
        data.set("from", issue.reporter)
        data.set("to", to)
        data.set("issue", issueAdapter)
        data.set("reason", reason)
        data.set("init_notification", !issue.notifiedUsers.contains(to))
        data.set("tag", tag)
        data.set("untag", untag)
    }

    public override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(senderNotificationProperty, recipientNotificationProperty, issueNotificationProperty, tagNotificationProperty, untagNotificationProperty, reasonNotificationProperty)

    /**
     * The id is the tag entity's id alone and does not include the base class id.
     */
    public override fun retrieveDataId(data: NotificationData): String? {
        return (data.get("tag") as Entity).toIdString()
    }
}
