/*
 * Declares the same read access to an issue change as the Entity-based interface, but returns the
 * author as an XdUser and the textual time through getWhenTimestamp.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.IIssueAdapter
import jetbrains.youtrack.persistent.XdUser

interface IssueChangeAdapter {

    fun getId(): String

    fun getAuthor(): XdUser

    fun getStartTimestamp(): Long

    fun getEndTimestamp(): Long

    fun getIssue(): IIssueAdapter

    fun getEvents(): Iterable<EventNotificationAdapter>

    fun getWhenTimestamp(): String

    fun hasEvent(categoryName: String): Boolean

    fun hasEvent(categoryName: String, fieldName: String): Boolean
}
