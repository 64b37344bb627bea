/*
 * Builds the issue as the recipient should see it. When the recipient lost access, it is the state
 * before the first event; otherwise it is the state after the last event. The result is wrapped in
 * an IssueEntitySnapshotAdapter.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.event.rollback.revertToStateAfter
import jetbrains.youtrack.event.rollback.revertToStateBefore
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.toList

object NotificationIssueDeserializer {
    fun deserialize(notification: XdUserNotification, recipientLostAccess: Boolean): NotificationIssueAdapter {
        val events = notification.events.toList()
        // The first and last events fix the point in history, so an empty list raises
        // IllegalArgumentException, as does a missing issue.
        if (events.isEmpty()) {
            throw IllegalArgumentException("Notification $notification does not contain events")
        }
        val firstEvent = events.first()
        val lastEvent = events.last()
        val issue = notification.issue
        if (issue != null) {
            return try {
                val issueSnapshot = if (recipientLostAccess) {
                    issue.revertToStateBefore(firstEvent.entity)!!
                } else {
                    issue.revertToStateAfter(lastEvent.entity)
                }
                // linkRoles is read while the reverted state is still in place. The finally block
                // then calls revert() whether or not building the snapshot succeeded.
                IssueEntitySnapshotAdapter(issueSnapshot).also { it.linkRoles }
            } finally {
                revert()
            }
        } else {
            throw IllegalArgumentException("Notification $notification does not contain an issue")
        }
    }
}
