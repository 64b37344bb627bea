/*
 * Declares a Spring component for a notification data property named event, whose type label is
 * the literal Event and whose value is an EventNotificationAdapter.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import org.springframework.stereotype.Component

@Component(value = "eventNotificationProperty")
class EventNotificationProperty : NotificationDataProperty<EventNotificationAdapter> {
    override val name: String = "event"

    override val type: String
        get() = "Event"
}
