/*
 * Declares read access to one issue change: who made it, its start and end timestamps, the issue,
 * its notification events and a textual time.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.IIssueAdapter

interface IIssueChangeAdapter {

    fun getId(): String

    fun getAuthor(): Entity

    fun getStartTimestamp(): Long

    fun getEndTimestamp(): Long

    fun getIssue(): IIssueAdapter

    fun getEvents(): Iterable<EventNotificationAdapter>

    fun getWhen(): String

    fun hasEvent(categoryName: String): Boolean

    /**
     * Narrows the category check to events on one named field.
     */
    fun hasEvent(categoryName: String, fieldName: String): Boolean
}
