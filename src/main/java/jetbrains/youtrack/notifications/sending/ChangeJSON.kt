/*
 * Exposes one issue change for serialization, with its time span and display time read from the
 * adapter. The events list keeps only adapter events of the AbstractEventNotificationAdapter type
 * and wraps each in EventJSON.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.event.adapter.AbstractEventNotificationAdapter
import jetbrains.youtrack.notifications.accessData.NotificationIssueChangeAdapter

class ChangeJSON(private val adapter: NotificationIssueChangeAdapter) {
    val startTimestamp: Long get() = adapter.startTimestamp
    val endTimestamp: Long get() = adapter.endTimestamp
    val humanReadableTimeStamp: String get() = adapter.getWhen()

    val events: List<EventJSON>
        get() = adapter.events
            .filterIsInstance(AbstractEventNotificationAdapter::class.java)
            .map { event -> EventJSON(event) }
}
