/*
 * Spring bean declaring the notification data entry "changes", which holds a collection of issue
 * change adapters and is labelled with the type name Collection<IssueChange>.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter
import org.springframework.stereotype.Component

@Component(value = "changesNotificationProperty")
class ChangesNotificationProperty : NotificationDataProperty<Collection<NotificationIssueChangeAdapter>> {
    override val name = "changes"

    override val type = "Collection<IssueChange>"
}
