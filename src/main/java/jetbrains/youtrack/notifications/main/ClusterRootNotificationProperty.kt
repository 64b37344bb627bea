/*
 * Spring bean declaring the notification data entry "cluster", whose value is a single issue
 * adapter labelled with the type name Issue.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import org.springframework.stereotype.Component

@Component(value = "clusterRootNotificationProperty")
class ClusterRootNotificationProperty : NotificationDataProperty<NotificationIssueAdapter> {
    override val name = "cluster"

    override val type = "Issue"
}
