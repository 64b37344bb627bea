package jetbrains.youtrack.notifications.data

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter

interface NotificationIssueChangeAdapter {

    val id: String

    val author: Entity

    val startTimestamp: Long

    val endTimestamp: Long

    val issue: NotificationIssueAdapter

    val events: Iterable<EventNotificationAdapter>

    fun getWhen(): String

    /** Check if change contains event for specified category name */
    fun hasEvent(categoryName: String): Boolean

    /** Check if change contains event for specified category name and field name */
    fun hasEvent(categoryName: String, fieldName: String): Boolean = hasEvent(categoryName)
}
