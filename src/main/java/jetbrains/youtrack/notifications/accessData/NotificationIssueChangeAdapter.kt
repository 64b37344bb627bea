/*
 * Contract for one notified issue change: its author, the time span it covers, the affected issue
 * and its events, and checks for an event by category or by category and field.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter

interface NotificationIssueChangeAdapter {
    val id: String
    val author: Entity
    val startTimestamp: Long
    val endTimestamp: Long
    val issue: NotificationIssueAdapter
    val events: Iterable<EventNotificationAdapter>
    val `when`: String
    fun hasEvent(categoryName: String): Boolean
    fun hasEvent(categoryName: String, fieldName: String): Boolean
}
