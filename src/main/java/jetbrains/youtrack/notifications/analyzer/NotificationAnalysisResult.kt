package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter

/**
 * What the analysis of one change found: a task per recipient and the issue as it was before and
 * after the change. Either snapshot may be missing.
 */
interface NotificationAnalysisResult {
    val tasks: List<NotificationTask>
    val issueBeforeChange: IssueEntitySnapshotAdapter?
    val issueAfterChange: IssueEntitySnapshotAdapter?
}
