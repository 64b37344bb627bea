package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationReason
import org.springframework.stereotype.Component

/**
 * Why the recipient is notified, exposed under the key "reason".
 */
@Component("reasonNotificationProperty")
class ReasonNotificationProperty : NotificationDataProperty<NotificationReason> {
    override val name: String = "reason"
    override val type: String get() = "Reason"
}
