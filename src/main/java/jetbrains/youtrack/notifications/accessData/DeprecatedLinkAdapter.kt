/*
 * Deprecated link view that pairs a role label with the linked issue, wrapped as an
 * IssueEntityAdapter.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.persistent.XdIssue

@Deprecated(message = "")
class DeprecatedLinkAdapter(issue: XdIssue, val capitalizedRole: String?) {
  val to: NotificationIssueAdapter = IssueEntityAdapter(issue)
}
