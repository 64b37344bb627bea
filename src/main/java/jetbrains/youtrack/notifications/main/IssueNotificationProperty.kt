/*
 * Declares the "issue" data property for NotificationIssueAdapter values, with type label "Issue";
 * NotificationDataImpl uses this name as the rootMap key.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import org.springframework.stereotype.Component

@Component("issueNotificationProperty")
class IssueNotificationProperty : NotificationDataProperty<NotificationIssueAdapter> {
    override val name = "issue"
    override val type: String get() = "Issue"
}
