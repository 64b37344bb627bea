/*
 * Rebuilds the change that a user notification describes. Its stored events are replayed against
 * its issue through the rollback service, merged, and turned into a change adapter for the given
 * snapshot, recipient, reason and access flag. A notification with no issue, or whose merged
 * events give no adapter, raises IllegalArgumentException.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.rollback.EventMultiplier
import jetbrains.youtrack.event.rollback.eventRollbackService
import jetbrains.youtrack.event.rollback.getDebugInfo
import jetbrains.youtrack.event.rollback.multiplier.AddCommentEventMultiplier
import jetbrains.youtrack.event.rollback.multiplier.AddIssueEventMultiplier
import jetbrains.youtrack.notifications.analyzer.EventMergeAdapter
import jetbrains.youtrack.notifications.persistence.XdUserNotification

object NotificationIssueChangeDeserializer {
    /**
     * Built once and shared by every call, then handed to createEvents on each replay.
     */
    private val multipliers: List<EventMultiplier> = listOf(
        AddIssueEventMultiplier(),
        AddCommentEventMultiplier(),
    )

    fun deserialize(
        notification: XdUserNotification,
        issueSnapshot: NotificationIssueAdapter,
        recipientReason: NotificationReason,
        recipientLostAccess: Boolean,
    ): NotificationIssueChangeAdapter {
        val issue = notification.issue
        return if (issue != null) {
            // toList materializes the events once, because they feed both the merge and the error
            // message below.
            val events = eventRollbackService.createEvents(issue, notification.events, multipliers = multipliers).toList()
            val adapter = EventMergeAdapter(EventMergeImpl(events)).toIssueAdapter(
                issueSnapshot,
                notification.recipient,
                recipientReason,
                recipientLostAccess,
            )
            if (adapter != null) {
                adapter
            } else {
                // Each event's debug info goes on its own tab-indented line, so the failure shows
                // exactly which events were judged not notifiable.
                val noNotifiableEventsMessage = buildString {
                    append("[${notification.xdId}] has no notifiable events:\n")
                    for (event in events) {
                        append("\t").append(event.getDebugInfo()).append("\n")
                    }
                }
                throw IllegalArgumentException(noNotifiableEventsMessage)
            }
        } else {
            throw IllegalArgumentException("[${notification.xdId}] does not contain link to any issue")
        }
    }
}
