/*
 * Declares a Spring component for a notification data property named change that carries a
 * NotificationIssueChangeAdapter and uses the literal type label IssueChange.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter
import org.springframework.stereotype.Component

@Component(value = "issueChangeNotificationProperty")
class IssueChangeNotificationProperty : NotificationDataProperty<NotificationIssueChangeAdapter> {
    override val name: String = "change"

    override val type: String
        get() = "IssueChange"
}
