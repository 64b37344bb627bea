/*
 * Read-through view of an issue adapter for notification JSON. Each getter queries the adapter on
 * every read, and the issue's fields are wrapped as FieldJSON.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter

class IssueJSON(private val adapter: NotificationIssueAdapter) {
    val id: String get() = adapter.id
    val entityId: String get() = adapter.getAdaptedIssue().id.toString()
    /**
     * Null when the adapted issue has no project link.
     */
    val project: ProjectJSON? get() = adapter.getAdaptedIssue().getLink("project")?.let { ProjectJSON(it) }
    /**
     * A missing value or one that is not a Long gives null rather than an exception, and the same
     * holds for resolved.
     */
    val created: Long? get() = adapter.get("created") as? Long
    val resolved: Long? get() = adapter.get("resolved") as? Long
    val summary: String get() = PersistentNotificationDataSerializer.getStr(adapter.get("summary"))
    val description: String get() = PersistentNotificationDataSerializer.getStr(adapter.get("description"))
    /**
     * Votes default to 0 when the value is missing or is not an Int.
     */
    val votes: Int get() = adapter.get("votes") as? Int ?: 0
    val isStarred: Boolean get() = adapter.isStarred
    val invisibleAttachmentCount: Int get() = adapter.invisibleAttachmentCount
    val fields: List<FieldJSON> get() = adapter.fields.map { f -> FieldJSON(f) }
}
