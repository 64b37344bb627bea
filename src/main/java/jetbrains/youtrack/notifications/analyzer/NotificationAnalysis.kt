/*
 * Holds the notification tasks of one analysis together with the issue snapshots from before and
 * after the change.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter

internal interface NotificationAnalysis {
    val tasks: List<NotificationTask>
    val issueBeforeChange: IssueSnapshotAdapter?
    val issueAfterChange: IssueSnapshotAdapter?
}
