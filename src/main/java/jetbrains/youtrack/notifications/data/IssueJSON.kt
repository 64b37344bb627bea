/*
 * Presents an issue adapter as read-only properties for the notification JSON. Each getter reads
 * the adapter again on every access, so nothing is cached.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter

class IssueJSON(private val adapter: NotificationIssueAdapter) {
    val id: String
        get() = adapter.id
    val entityId: String
        get() = adapter.adaptedIssue.id.toString()
    val project: ProjectJSON?
        get() = adapter.adaptedIssue.getLink("project")?.let { ProjectJSON(it) }
    /**
     * A value that is missing or is not a Long reads as null instead of failing; resolved works
     * the same way.
     */
    val created: Long?
        get() = adapter["created"] as? Long
    val resolved: Long?
        get() = adapter["resolved"] as? Long
    val summary: String
        get() = with(PersistentNotificationDataSerializer) { adapter["summary"].str }
    val description: String
        get() = with(PersistentNotificationDataSerializer) { adapter["description"].str }
    /**
     * A vote count stored as anything but an Int reads as 0.
     */
    val votes: Int
        get() = (adapter["votes"] as? Int) ?: 0
    val isStarred: Boolean
        get() = adapter.isStarred
    val invisibleAttachmentCount: Int
        get() = adapter.invisibleAttachmentCount
    val fields: List<FieldJSON>
        get() = adapter.fields.map(::FieldJSON)
}
